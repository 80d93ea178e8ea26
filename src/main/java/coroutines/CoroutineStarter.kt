/*
 * Starts coroutines cancellably through their interceptor; a failure during start goes to a
 * completion continuation first and then propagates to the caller.
 */
@file:OptIn(InternalCoroutinesApi::class)

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Fails the continuation and rethrows, so the starter's caller sees the same error the
 * continuation got.
 */
private fun <T> Continuation<T>.resumeWithError(
  error: Throwable
) {
  resumeWith(Result.failure(error))
  throw error
}

/**
 * Creates the coroutine and resumes it cancellably through its interceptor.
 * A failure while starting is reported to [completion] and rethrown.
 */
public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
  receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null
) =
  try {
    // Creation skips interception; intercepted() then wraps it so the first resume goes through
    // the context's dispatcher.
    createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
  } catch (error: Throwable) {
    completion.resumeWithError(error)
  }

/**
 * Resumes an already created continuation cancellably through its interceptor.
 * A failure while starting is reported to [errorCompletion] and rethrown.
 */
public fun Continuation<Unit>.startCoroutineCancellable(
  errorCompletion: Continuation<*>
) =
  try {
    // Only the first resume happens here; the continuation must already exist.
    intercepted().resumeCancellableWith(Result.success(Unit))
  } catch (error: Throwable) {
    errorCompletion.resumeWithError(error)
  }
