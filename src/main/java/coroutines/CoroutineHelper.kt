/*
 * Suppressing the visibility checks lets this code call internal kotlinx.coroutines members
 * directly. startCoroutine runs a suspending-style block on the caller's thread under the
 * completion's thread context, then resumes the completion with the value or exception unless the
 * block suspended. invokeAndHandle runs a block for a scope coroutine and settles the scope's
 * state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineHelper {

    fun <T> startCoroutine(
        block: (T, Continuation<Any?>) -> Any?,
        value: T,
        completion: Continuation<Any?>
    ) {
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // The context is restored in finally so that a throwing block does not leave the
            // thread's context changed.
            val oldValue = updateThreadContext(context, null)
            try {
                block.invoke(value, actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            actualCompletion.resumeWithException(e)
            return
        }
        if (result !== COROUTINE_SUSPENDED) {
            actualCompletion.resume(result)
        }
    }

    fun <T> invokeAndHandle(
        scope: ScopeCoroutine<T>,
        value: T,
        block: (T, ScopeCoroutine<T>) -> Any?
    ): Any? {
        val result = try {
            block.invoke(value, scope)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        // A completed scope still waiting on its children reports suspension. An exceptional state
        // rethrows its cause. Otherwise the stored value is unboxed and returned.
        return when (val state = scope.makeCompletingOnce(result)) {
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> throw state.cause
            else -> state.unboxState()
        }
    }
}
