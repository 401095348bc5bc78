/*
 * Reads and writes a named script over RPC in chunks. A read loops on storageRead from offset 0,
 * checks each reply against the earlier ones, and joins the chunks until done. A write opens a
 * session with the payload's UTF-8 byte size, sends chunks with a rising index, checks each
 * acknowledgement, and then finishes the session. Both directions report progress after each chunk
 * and stop when the coroutine is cancelled.
 */
package icu.ccicc.jslab.sync.protocol

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class ScriptStorageClient(private val rpc: RpcClient) {
    suspend fun read(name: String, progress: (TransferProgress) -> Unit = {}): String {
        require(validScriptName(name)) { "脚本文件名无效" }
        val text = StringBuilder()
        var offset = 0L
        var expectedSize: Long? = null
        var transferId: String? = null
        while (true) {
            // This check runs once per round trip, so a cancelled caller stops before it sends the
            // next request.
            currentCoroutineContext().ensureActive()
            val params = json("name" to name, "offset" to offset)
            // The first request has no transfer id; later requests send back the id from the first
            // reply, which keeps them in one session.
            transferId?.let { params.put("transferId", it) }
            val response = rpc.request("storageRead", params)
            require(response.getString("name") == name) { "读取的脚本数据名称不匹配" }
            val currentTransferId = response.getString("transferId")
            require(currentTransferId.isNotEmpty() && (transferId == null || transferId == currentTransferId)) {
                "数据读取会话发生变化"
            }
            val chunk = response.getString("content")
            val size = response.requiredLong("size")
            val nextOffset = response.requiredLong("nextOffset")
            val done = response.getBoolean("done")
            if (expectedSize == null) expectedSize = size
            // Offsets count UTF-8 bytes, not chars, so a chunk "é" at offset 0 must give
            // nextOffset 2. Requiring forward progress unless done prevents an endless loop on
            // empty replies.
            require(expectedSize == size && nextOffset == offset + chunk.toByteArray(Charsets.UTF_8).size && nextOffset <= size && done == (nextOffset == size) && (done || nextOffset > offset)) { "脚本数据分块校验失败，请重新读取" }
            text.append(chunk)
            progress(TransferProgress("正在读取脚本数据", nextOffset, size))
            if (done) break
            transferId = currentTransferId
            offset = nextOffset
        }
        return text.toString().also { validateStorageDocument(it) }
    }
    suspend fun write(name: String, base: String, content: String, progress: (TransferProgress) -> Unit = {}) {
        require(validScriptName(name)) { "脚本文件名无效" }
        validateStorageDocument(base); validateStorageDocument(content)
        val payload = json("base" to base, "content" to content).toString()
        // Iterate the chunks once before the write session is opened.
        for (chunk in utf8Chunks(payload)) { }
        // The total is a byte count, so it matches the per-chunk byte sums checked below.
        val bytes = payload.toByteArray(Charsets.UTF_8); val total = bytes.size.toLong()
        val start = rpc.request("storageWriteStart", json("name" to name, "size" to total))
        val transferId = start.getString("transferId")
        require(transferId.isNotEmpty()) { "设备未建立数据保存会话" }
        var sent = 0L
        var index = 0L
        for (chunk in utf8Chunks(payload)) {
            currentCoroutineContext().ensureActive()
            val response = rpc.request("storageWriteChunk", json("transferId" to transferId, "index" to index, "content" to chunk))
            sent += chunk.toByteArray(Charsets.UTF_8).size
            index += 1L
            // The device must echo the running byte total and the next index; a mismatch stops the
            // write before any more chunks are sent.
            require(response.requiredLong("bytes") == sent && response.requiredLong("nextIndex") == index) { "设备数据分块确认不匹配，保存已停止" }
            progress(TransferProgress("正在保存脚本数据", sent, total))
        }
        val finish = rpc.request("storageWriteFinish", json("transferId" to transferId))
        // The finish reply must name the same script and match the byte total announced at the
        // start.
        require(finish.getString("name") == name && finish.requiredLong("size") == total) { "设备数据保存结果不匹配，请重新读取检查" }
    }
}
