/*
 * Wraps an RPC channel with typed operations on device scripts: listing, chunked reading, chunked
 * uploading, and create, rename and delete. Each operation sends a named action through
 * rpc.request and checks the returned JSON against what was sent. Any mismatch in names, sizes or
 * chunk counters fails a require. Reads loop by byte offset until the device reports done. Uploads
 * must run in order: writeStart opens a session, writeChunk sends indexed chunks under its
 * transferId, and writeFinish closes it.
 */
package icu.ccicc.jslab.sync.protocol

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal class ScriptClient(private val rpc: RpcClient) {
    suspend fun hello() = syncCapabilities(rpc.request("hello"))

    /**
     * Rejects the whole list if any name fails validation or appears twice, so callers can key
     * files by name.
     */
    suspend fun list(): List<ScriptFile> {
        val files = rpc.request("list").getJSONArray("files")
        val result = (0 until files.length()).map {
            val json = files.getJSONObject(it)
            val name = json.getString("name")
            require(validScriptName(name)) { "设备返回了无效的文件名" }
            ScriptFile(name, json.requiredLong("size"))
        }
        require(result.map { it.name }.distinct().size == result.size) { "设备返回了重复的文件名" }
        return result
    }

    suspend fun read(name: String, progress: (TransferProgress) -> Unit = {}): String {
        require(validScriptName(name)) { "文件名无效" }
        val content = StringBuilder()
        // offset counts UTF-8 bytes, not characters; declaredSize keeps the size from the first
        // reply so a file changing mid-read is caught.
        var offset = 0L; var declaredSize: Long? = null
        while (true) {
            // Checked every round so a cancelled coroutine stops between chunks.
            coroutineContext.ensureActive()
            val result = rpc.request("read", json("name" to name, "offset" to offset))
            require(result.getString("name") == name) { "读取的文件名不匹配" }
            val chunk = result.getString("content")
            val size = result.requiredLong("size")
            val nextOffset = result.requiredLong("nextOffset")
            val done = result.getBoolean("done")
            declaredSize = declaredSize ?: size
            // Example: at offset 0 with a 4096-byte chunk of a 10000-byte file, nextOffset must be
            // 4096 and done false; the last chunk must land exactly on 10000 with done true.
            // Requiring forward progress when not done prevents endless loops on empty chunks.
            require(declaredSize == size &&
                nextOffset == offset + chunk.toByteArray().size &&
                nextOffset <= size && done == (nextOffset == size) &&
                (done || nextOffset > offset)) { "脚本在传输中发生变化或分块校验失败，请重新读取" }
            content.append(chunk); offset = nextOffset
            progress(TransferProgress("正在读取 $name", offset, size))
            if (done) return content.toString()
        }
    }

    suspend fun write(name: String, content: String, overwrite: Boolean, progress: (TransferProgress) -> Unit = {}) {
        require(validScriptName(name)) { "文件名必须是有效的 .js 文件名（最多 128 字符）" }
        // Splits the content once before the upload session is opened
        utf8Chunks(content).forEach { _ -> }
        // Byte length, matching the byte counters the device echoes back.
        val totalSize = content.toByteArray().size.toLong()
        val start = rpc.request("writeStart", json(
            "name" to name, "size" to totalSize, "overwrite" to overwrite
        ))
        val transferId = start.getString("transferId")
        require(transferId.isNotEmpty()) { "设备未建立上传会话" }
        var index = 0L; var uploaded = 0L
        utf8Chunks(content).forEach { chunk ->
            coroutineContext.ensureActive()
            val result = rpc.request("writeChunk", json(
                "transferId" to transferId, "index" to index, "content" to chunk
            ))
            // Counters advance before the check, so a second 100-byte chunk expects nextIndex 2
            // and bytes 200.
            uploaded += chunk.toByteArray().size; index++
            require(result.requiredLong("nextIndex") == index &&
                result.requiredLong("bytes") == uploaded) { "设备分块确认不匹配，上传已停止" }
            progress(TransferProgress("正在上传 $name", uploaded, totalSize))
        }
        // Sent only after every chunk was acknowledged; the reply must repeat the name and total
        // byte size.
        val finished = rpc.request("writeFinish", json("transferId" to transferId))
        require(finished.getString("name") == name &&
            finished.requiredLong("size") == totalSize) { "设备写入结果不匹配，请刷新检查" }
        progress(TransferProgress("上传完成", totalSize, totalSize))
    }

    suspend fun create(name: String) = mutate("create", json("name" to checked(name)))
    suspend fun rename(name: String, newName: String) = mutate("rename", json(
        "name" to checked(name), "newName" to checked(newName)
    ))
    suspend fun delete(name: String) = mutate("delete", json("name" to checked(name)))
    /**
     * Returns the name unchanged so it can be used inline while building payloads.
     */
    private fun checked(name: String) = name.also {
        require(validScriptName(it)) { "文件名无效，请使用 .js 后缀" }
    }

    /**
     * The response body is discarded; only a failing request is seen by the caller.
     */
    private suspend fun mutate(action: String, payload: JSONObject) { rpc.request(action, payload) }
}
