/*
 * Runs suspend blocks at once on the caller's thread instead of dispatching them, then hands the
 * outcome to a completion or coroutine. startUndispatched brackets the call with updateThreadContext
 * and restoreThreadContext on the completion's context, while the two runUndispatched functions feed
 * the block's value or error into coroutine.makeCompletingOnce and translate the state it returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts undispatched coroutine.
 */
public fun <R, T> (suspend R.() -> T).startUndispatched(
  receiver: R, completion: Continuation<T>
) {
  val coroutine = probeCoroutineCreated(completion)
  val result = try {
    completion.context.let { context ->
      val oldValue = updateThreadContext(context, null)
      try {
        @Suppress("UNCHECKED_CAST")
        (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
      } finally {
        // Runs in finally so the saved context value is handed back even if the block throws.
        restoreThreadContext(context, oldValue)
      }
    }
  } catch (error: Throwable) {
    coroutine.resumeWith(Result.failure(error))
    return
  }
  // A suspended block resumes the coroutine itself later, so only an immediate value is delivered
  // here.
  if (result !== COROUTINE_SUSPENDED) {
    @Suppress("UNCHECKED_CAST")
    coroutine.resumeWith(Result.success(result as T))
  }
}

// Runs the block directly in the given coroutine and completes it with the result
public fun <T, R> runUndispatchedResult(
  coroutine: ScopeCoroutine<in T>,
  receiver: R,
  block: suspend R.() -> T
): Any? {
  val result: Any? = try {
    @Suppress("UNCHECKED_CAST")
    (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
  } catch (e: Throwable) {
    // Wrapping the error lets it pass through coroutine.makeCompletingOnce like any value.
    CompletedExceptionally(e)
  }
  return when {
    result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
    else -> {
      val state = coroutine.makeCompletingOnce(result)

      when {
        state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        state is CompletedExceptionally -> throw state.cause
        else -> state.unboxState()
      }
    }
  }
}

// Like runUndispatchedResult, but a timeout of this very coroutine lets the block's own result through
public fun <T, R> runUndispatchedResultChecked(
  coroutine: ScopeCoroutine<in T>,
  receiver: R,
  block: suspend R.() -> T
): Any? {
  val result: Any? = try {
    @Suppress("UNCHECKED_CAST")
    (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
  } catch (e: Throwable) {
    CompletedExceptionally(e)
  }
  return when {
    result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
    else -> {
      val state = coroutine.makeCompletingOnce(result)

      when {
        state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        state is CompletedExceptionally -> {
          val cause = state.cause
          // Any other cause, or a timeout of another coroutine, is rethrown unchanged.
          if (cause !is TimeoutCancellationException || cause.coroutine !== coroutine) throw cause
          // If the block itself failed, its own error wins over the state's cause.
          if (result is CompletedExceptionally) throw result.cause
          result
        }
        else -> state.unboxState()
      }
    }
  }
}
