/*
 * Forwards an HTTP request described by a JSON payload (url, method, body, headers) through OkHttp
 * and returns the reply as JSON carrying status, content type and decoded body. forward validates
 * every payload field and builds the request, then hands it to executeJson, which turns OkHttp's
 * asynchronous callback into a suspending result and cancels the call if the coroutine is
 * cancelled. carriesSource decides from the path whether the request body and response size caps
 * are lifted. Bad payloads fail through require with IllegalArgumentException, while network and
 * read failures surface as IOException with a generic message.
 */
package icu.ccicc.jslab.sync.data

import icu.ccicc.jslab.sync.protocol.decodeUtf8
import icu.ccicc.jslab.sync.protocol.json
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Redirects are not followed, so a 3xx reply is returned to the caller as an ordinary status
 * instead of being fetched.
 */
class CloudProxy(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // 读超时与整体 callTimeout 保持一致。
        .readTimeout(330, TimeUnit.SECONDS)
        .callTimeout(330, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    suspend fun forward(payload: JSONObject): JSONObject {
        val raw = payload.getString("url")
        // The length is checked on the UTF-8 bytes of the raw text before any parsing.
        require(raw.toByteArray().size <= 2048) { "云端 URL 过长" }
        val url = raw.toHttpUrlOrNull() ?: throw IOException("云端 URL 无效")
        // URLs carrying user info or a fragment are rejected.
        require(url.username.isEmpty() && url.password.isEmpty() && url.fragment == null) {
            "云端 URL 无效"
        }
        // The method must match exactly in upper case, so "get" fails.
        val method = payload.optString("method", "GET")
        require(method in setOf("GET", "POST", "PUT", "DELETE")) {
            "不支持的云端请求方式"
        }
        val source = carriesSource(url.encodedPath)
        val bodyText = payload.optString("body", "")
        // 源码类请求不受普通请求 64 KiB 请求体上限约束。
        require(source || bodyText.toByteArray().size <= 65_536) { "云端请求过大" }
        val request = Request.Builder().url(url)
        val headers = payload.optJSONObject("headers") ?: JSONObject()
        // At most three headers are allowed. Each name must be one of three, compared
        // case-insensitively, and CR or LF in a value is refused.
        require(headers.length() <= 3) { "云端请求头过多" }
        headers.keys().forEach { key ->
            val value = headers.getString(key)
            require(
                key.lowercase() in setOf("authorization", "content-type", "accept") &&
                    value.toByteArray().size <= 1024 && !value.contains('\r') &&
                    !value.contains('\n')
            ) { "云端请求头无效" }
            request.header(key, value)
        }
        val type = headers.keys().asSequence()
            .firstOrNull { it.equals("content-type", ignoreCase = true) }
            ?.let { headers.getString(it).toMediaTypeOrNull() }
        // GET sends no body, and every other method always gets one, possibly empty, because
        // bodyText defaults to "", which OkHttp requires for POST and PUT.
        val body = bodyText.takeIf { method != "GET" }?.toByteArray()
            ?.toRequestBody(type)
        request.method(method, body)
        return executeJson(client.newCall(request.build()), source)
    }

    private suspend fun executeJson(call: Call, source: Boolean): JSONObject =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                // The original exception is dropped, and a late callback after cancellation
                // resumes nothing.
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IOException("云端网络请求失败")
                        )
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    // Any failure while reading, including the size cap below, becomes null and
                    // then a generic IOException.
                    val result = try {
                        response.use { finished ->
                            val buffer = ByteArrayOutputStream()
                            // 有界读取响应流；源码类请求不受 128 KiB 上限约束。
                            finished.body?.byteStream()?.use { input ->
                                val scratch = ByteArray(8192)
                                while (true) {
                                    val read = input.read(scratch)
                                    if (read == -1) break
                                    // Checked before writing, so the buffer never passes 131,072
                                    // bytes: 130,000 buffered plus an 8,192-byte read gives
                                    // 138,192 and fails.
                                    require(
                                        source || buffer.size() + read <= 131_072
                                    ) { "云端响应过大" }
                                    buffer.write(scratch, 0, read)
                                }
                            }
                            // Any status, including error codes, is passed through, and a missing
                            // Content-Type becomes application/octet-stream.
                            json(
                                "status" to finished.code,
                                "headers" to json(
                                    "content-type" to
                                        (finished.header("Content-Type")
                                            ?: "application/octet-stream"),
                                ),
                                "body" to decodeUtf8(buffer.toByteArray()),
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                    if (continuation.isActive) {
                        if (result != null) continuation.resume(result) else {
                            continuation.resumeWithException(
                                IOException("云端响应读取失败")
                            )
                        }
                    }
                }
            })
        }

    companion object {
        /**
         * If "/api/cloud/" is absent, substringAfterLast returns the whole path, which the
         * equality check turns into false. One leading "device/" is then stripped, so
         * "/api/cloud/device/market/42/source" becomes "market/42/source" and yields true, while
         * "scriptsx" yields false.
         */
        fun carriesSource(path: String): Boolean {
            val route = path.substringAfterLast("/api/cloud/")
                .takeIf { it != path }
                ?.removePrefix("device/")
                ?: return false
            return route == "scripts" ||
                route.startsWith("scripts/") ||
                route == "market/submit" ||
                route == "ai/generate" ||
                (route.startsWith("market/") && route.endsWith("/source"))
        }
    }
}
