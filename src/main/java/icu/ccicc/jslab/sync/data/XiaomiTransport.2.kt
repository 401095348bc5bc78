package icu.ccicc.jslab.sync.data

import com.xiaomi.xms.wearable.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until a Xiaomi Wearable task either succeeds or fails. */
suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
    // The isActive check keeps a late callback from resuming a continuation that is already
    // resumed or cancelled.
    addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
}
