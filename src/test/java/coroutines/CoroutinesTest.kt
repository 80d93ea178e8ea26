/*
 * Exercises the coroutine start helpers startCoroutineCancellable, startUndispatched,
 * runUndispatchedResult and its checked form by their observable effects. A Recorder dispatcher
 * stores the blocks it is given, so each test decides when they run. Every completion writes its
 * Result into the shared outcome field. The suppression lets the file use ScopeCoroutine, which
 * kotlinx.coroutines keeps internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CoroutinesTest {
    /** A dispatcher that keeps what it is given, to run it later; with [failure] it throws instead. */
    private class Recorder(val failure: Exception? = null) : CoroutineDispatcher() {
        val dispatched = mutableListOf<Runnable>()
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            // With failure set, dispatch throws before anything is recorded; otherwise the block
            // is only stored, not run.
            dispatched += failure?.let { throw it } ?: block
        }
    }

    /**
     * The last result delivered to any completion; null means none has resumed yet.
     */
    private var outcome: Result<Any?>? = null
    private fun completion(dispatcher: Recorder) = Continuation<Any?>(dispatcher) { outcome = it }

    @Test
    fun startCoroutineCancellableGoesThroughTheDispatcher() {
        val dispatcher = Recorder()
        val block: suspend Unit.() -> Any? = { 42 }
        block.startCoroutineCancellable(Unit, completion(dispatcher))
        // Still null: the start went to the dispatcher, so nothing runs until the recorded block
        // is run by hand.
        assertEquals(null, outcome)
        dispatcher.dispatched.single().run()
        assertEquals(42, outcome!!.getOrThrow())

        block.createCoroutineUnintercepted(Unit, completion(dispatcher)).startCoroutineCancellable(completion(dispatcher))
        // Index 1, because the first block stays in the list after it has been run.
        dispatcher.dispatched[1].run()
        assertEquals(42, outcome!!.getOrThrow())
    }

    @Test
    fun aFailureWhileStartingReachesTheCompletionAndIsRethrown() {
        val failure = IllegalStateException("no dispatch")
        val block: suspend Unit.() -> Any? = { 42 }
        // The dispatcher's exception is both thrown to the caller and delivered to the completion,
        // checked by identity.
        assertSame(failure, assertThrows(IllegalStateException::class.java) {
            block.startCoroutineCancellable(Unit, completion(Recorder(failure)))
        })
        assertSame(failure, outcome!!.exceptionOrNull())
    }

    @Test
    fun startUndispatchedRunsAtOnceOnTheCallersThread() {
        val dispatcher = Recorder()
        val block: suspend Unit.() -> Any? = { Thread.currentThread() }
        block.startUndispatched(Unit, completion(dispatcher))
        assertSame(Thread.currentThread(), outcome!!.getOrThrow())
        val failure = IllegalStateException("failed")
        val failing: suspend Unit.() -> Any? = { throw failure }
        failing.startUndispatched(Unit, completion(dispatcher))
        assertSame(failure, outcome!!.exceptionOrNull())
        // Both runs completed without a dispatch; the list stays empty, and the thrown failure
        // lands in outcome instead of escaping.
        assertEquals(listOf<Runnable>(), dispatcher.dispatched)
    }

    /** A scope builder, as kotlinx's own: the block runs undispatched in a new ScopeCoroutine. */
    private suspend fun scope(checked: Boolean, block: suspend ScopeCoroutine<Any?>.() -> Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { caller ->
            val coroutine = ScopeCoroutine(caller.context, caller)
            // Whatever these return becomes the return of suspendCoroutineUninterceptedOrReturn,
            // so a block that finishes at once answers its caller directly.
            if (checked) runUndispatchedResultChecked(coroutine, coroutine, block)
            else runUndispatchedResult(coroutine, coroutine, block)
        }

    @Test
    fun runUndispatchedResultReturnsOrRethrows() = runBlocking {
        assertEquals(5, scope(false) { 5 })
        // assertThrows takes a plain lambda, so each throwing case runs inside its own
        // runBlocking.
        assertThrows(IllegalStateException::class.java) { runBlocking { scope(false) { throw IllegalStateException() } } }
        assertThrows(TimeoutCancellationException::class.java) {
            // A TimeoutCancellationException that names this scope still fails the unchecked form,
            // even though the block returned "result".
            runBlocking { scope(false) { cancel(TimeoutCancellationException("late", this)); "result" } }
        }
        // runBlocking returns its last value; ending with Unit keeps the test method void, which
        // JUnit requires.
        Unit
    }

    @Test
    fun runUndispatchedResultCheckedLetsItsOwnTimeoutThrough() = runBlocking {
        // In the checked form, a timeout raised by this very scope is swallowed and the block's
        // value is returned.
        assertEquals("result", scope(true) { cancel(TimeoutCancellationException("late", this)); "result" })
        assertThrows(TimeoutCancellationException::class.java) {
            // A timeout that names no coroutine (null) is not the scope's own, so it is thrown.
            runBlocking { scope(true) { cancel(TimeoutCancellationException("late", null)); "result" } }
        }
        assertThrows(IllegalStateException::class.java) {
            // When the block itself throws, that exception wins over the scope's own timeout.
            runBlocking { scope(true) { cancel(TimeoutCancellationException("late", this)); throw IllegalStateException() } }
        }
        Unit
    }
}
