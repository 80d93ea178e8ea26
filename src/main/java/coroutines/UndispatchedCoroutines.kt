/*
 * Runs suspend blocks at once on the caller's thread instead of dispatching them, then hands the
 * outcome to a completion or coroutine. startUndispatched brackets the call with f0_2.c and f0_2.a
 * on the completion's context, while the two runUndispatched functions feed the block's value or
 * error into coroutine.b0 and translate the state it returns.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.h_2
import kotlinx.coroutines.b0_2
import kotlinx.coroutines.g2_2
import kotlinx.coroutines.internal.f0_2
import kotlinx.coroutines.internal.z_2
import kotlinx.coroutines.v2_2

/**
 * Starts undispatched coroutine.
 */
public fun <R, T> (suspend R.() -> T).startUndispatched(
  receiver: R, completion: Continuation<T>
) {
  val coroutine = h_2.a(completion)
  val result = try {
    val value = completion.context.let { context ->
      val oldValue = f0_2.c(context, null)
      try {
        @Suppress("UNCHECKED_CAST")
        (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
      } finally {
        // Runs in finally so the value saved from f0_2.c is handed back even if the block throws.
        f0_2.a(context, oldValue)
      }
    }
    value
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
  coroutine: z_2<in T>,
  receiver: R,
  block: suspend R.() -> T
): Any? {
  val result: Any? = try {
    @Suppress("UNCHECKED_CAST")
    (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
  } catch (e: Throwable) {
    // Wrapping the error lets it pass through coroutine.b0 like any value.
    b0_2(e)
  }
  return when {
    result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
    else -> {
      val state = coroutine.b0(result)

      when {
        state === g2_2.b -> COROUTINE_SUSPENDED
        state is b0_2 -> throw state.a
        else -> g2_2.h(state)
      }
    }
  }
}

// Like runUndispatchedResult, but a timeout of this very coroutine lets the block's own result through
public fun <T, R> runUndispatchedResultChecked(
  coroutine: z_2<in T>,
  receiver: R,
  block: suspend R.() -> T
): Any? {
  val result: Any? = try {
    @Suppress("UNCHECKED_CAST")
    (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
  } catch (e: Throwable) {
    b0_2(e)
  }
  return when {
    result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
    else -> {
      val state = coroutine.b0(result)

      when {
        state === g2_2.b -> COROUTINE_SUSPENDED
        state is b0_2 -> {
          val cause = state.a
          // Any other cause, or a v2_2 whose b is a different coroutine, is rethrown unchanged.
          if (cause !is v2_2 || cause.b !== coroutine) throw cause
          // If the block itself failed, its own error wins over the state's cause.
          if (result is b0_2) throw result.a
          result
        }
        else -> g2_2.h(state)
      }
    }
  }
}
