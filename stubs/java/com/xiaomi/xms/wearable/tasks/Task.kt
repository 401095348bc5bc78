// Stand-in for the Xiaomi wearable SDK (no registry serves it): only what XiaomiTransport calls.
// Results and listener calls arrive on the main looper, as the SDK's binder callbacks would.
package com.xiaomi.xms.wearable.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(error: Exception) }

class Task<T> private constructor() {
    private var outcome: Result<T>? = null
    private val waiting = mutableListOf<(Result<T>) -> Unit>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>) = on { it.onSuccess(listener::onSuccess) }
    fun addOnFailureListener(listener: OnFailureListener) =
        on { result -> result.exceptionOrNull()?.let { listener.onFailure(it as Exception) } }

    private fun on(call: (Result<T>) -> Unit): Task<T> {
        outcome?.let { post { call(it) } } ?: waiting.add(call)
        return this
    }

    internal companion object {
        fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

        /** The service does [work] on the main looper, then calls the listeners. */
        fun <T> of(work: () -> T) = Task<T>().also { task ->
            post {
                val result = runCatching(work)
                task.outcome = result
                task.waiting.forEach { it(result) }
                task.waiting.clear()
            }
        }
    }
}
