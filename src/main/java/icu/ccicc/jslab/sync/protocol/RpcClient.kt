/*
 * Sends each request as a JSON envelope with a fresh id and suspends until receive delivers the
 * matching response, disconnect fails it, or the timeout expires. The concurrent pending map is
 * the only state shared between waiting requests and the receiving side.
 */
package icu.ccicc.jslab.sync.protocol

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Matches watch responses to pending requests by id, each request bounded by a timeout. */
internal class RpcClient(private val send: suspend (String) -> Unit) {
    private val sequence = AtomicLong()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()

    suspend fun request(action: String, payload: JSONObject = JSONObject(), timeoutMs: Long = 15_000): JSONObject {
        val id = "android-${sequence.incrementAndGet()}"
        val deferred = CompletableDeferred<JSONObject>()
        // Registered before sending, so a response arriving during send still finds its entry.
        pending[id] = deferred
        try {
            // The timeout covers the send as well as the wait.
            return withTimeout(timeoutMs) {
                send(json("v" to PROTOCOL_VERSION, "type" to "request", "id" to id,
                    "action" to action, "payload" to payload).toString())
                deferred.await()
            }
        } finally {
            // Runs on success, failure and timeout, so no entry outlives its call; cancel does
            // nothing once completed.
            pending.remove(id)
            deferred.cancel()
        }
    }

    fun receive(message: JSONObject) {
        // Responses for unknown or already finished ids are dropped.
        if (!message.isSyncEnvelope() || message.optString("type") != "response") return
        val deferred = pending.remove(message.optString("id")) ?: return
        // Only a boolean true counts as success; a missing result object fails the call.
        if (message.opt("ok") == true) {
            message.optJSONObject("result")?.let(deferred::complete)
                ?: deferred.completeExceptionally(IOException("设备响应格式无效"))
        } else {
            deferred.completeExceptionally(IOException(message.optString("error", "设备操作失败")))
        }
    }

    fun disconnect() {
        // Each waiting request resumes with this IOException.
        pending.values.forEach { it.completeExceptionally(IOException("设备连接已断开，请重新连接后重试")) }
        pending.clear()
    }
}
