// Stand-in for the watch app behind the Xiaomi wearable SDK stand-in: one band held in memory that
// answers the phone's JSON request/response protocol (v2) as the watch app would.
package standin

import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.DataItem
import com.xiaomi.xms.wearable.node.DataQueryResult
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.node.OnDataChangedListener
import com.xiaomi.xms.wearable.tasks.Task
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StandInWatch {
    const val NODE_ID = "standin-band"
    const val NODE_NAME = "测试手环"
    const val EMPTY_DATA = """{"data":{},"config":{}}"""
    private const val CHUNK = 4_096

    /** Script name -> content, and script name -> data document (JSON text). */
    val scripts = linkedMapOf<String, String>()
    val documents = hashMapOf<String, String>()
    /** Every launchWearApp uri, in order. */
    val launches = mutableListOf<String>()
    var storageSupported = true
    /** false: the watch app is closed, so no request is answered. */
    var answering = true
    var connected = true
        private set
    internal val listeners = hashMapOf<String, OnMessageReceivedListener>()
    internal val watchers = hashMapOf<String, OnDataChangedListener>()
    private val replies = hashMapOf<String, JSONObject>()
    private val transfers = hashMapOf<String, Transfer>()
    private val reads = hashMapOf<String, String>()
    private var serial = 0

    private class Transfer(val storage: Boolean, val name: String, val size: Long) {
        var index = 0L
        val bytes = ByteArrayOutputStream()
    }

    fun reset() {
        listOf(scripts, documents, listeners, watchers, replies, transfers, reads).forEach { it.clear() }
        launches.clear()
        storageSupported = true; answering = true; connected = true
    }

    fun document(name: String) = documents[name] ?: EMPTY_DATA

    fun filesChanged() = send(envelope("event").put("event", "filesChanged"))

    /** Sends a cloudProxy request to the phone; its answer is then [reply] of the returned id. */
    fun cloudProxy(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), body: String = ""): String {
        val id = "band-${++serial}"
        send(envelope("request").put("id", id).put("action", "cloudProxy").put("payload", JSONObject()
            .put("url", url).put("method", method).put("headers", JSONObject(headers)).put("body", body)))
        return id
    }

    fun reply(id: String): JSONObject? = replies[id]

    /** The band goes out of reach (connection status lost), or [comeBack]. */
    fun drop() { connected = false; status(0) }
    fun comeBack() { connected = true; status(1) }

    private fun status(value: Int) = Task.post {
        watchers[NODE_ID]?.onDataChanged(NODE_ID, DataItem.ITEM_CONNECTION, DataQueryResult(value))
    }

    internal fun nodes() = if (connected) listOf(Node(NODE_ID, NODE_NAME)) else emptyList()

    internal fun node(id: String) { if (!connected || id != NODE_ID) throw IOException("设备未连接") }

    private fun envelope(type: String) = JSONObject().put("v", 2).put("type", type)

    private fun send(message: JSONObject) = Task.post {
        if (connected && answering) listeners[NODE_ID]?.onMessageReceived(NODE_ID, message.toString().toByteArray())
    }

    internal fun receive(nodeId: String, bytes: ByteArray) {
        node(nodeId)
        if (!answering) return
        val message = JSONObject(String(bytes, Charsets.UTF_8))
        if (message.opt("v") != 2) return
        val id = message.optString("id")
        when (message.optString("type")) {
            "response" -> replies[id] = message
            "request" -> send(envelope("response").put("id", id).apply {
                try {
                    put("result", answer(message.getString("action"), message.getJSONObject("payload"))).put("ok", true)
                } catch (failure: Exception) {
                    put("ok", false).put("error", if (failure is JSONException) "请求格式无效" else failure.message)
                }
            })
        }
    }

    private fun answer(action: String, p: JSONObject): JSONObject {
        require(!action.startsWith("storage") || storageSupported) { "不支持的操作：$action" }
        return when (action) {
            "hello" -> JSONObject().put("protocol", 2).apply { if (storageSupported) put("scriptStorageProtocol", 1) }
            "list" -> JSONObject().put("files", JSONArray(scripts.map { (name, content) ->
                JSONObject().put("name", name).put("size", content.toByteArray().size) }))
            "read" -> existing(p).let { chunk(scripts.getValue(it), p).put("name", it) }
            "create" -> { scripts[fresh(p.getString("name"))] = ""; JSONObject() }
            "rename" -> {
                val name = existing(p)
                val to = fresh(p.getString("newName"))
                scripts[to] = scripts.remove(name)!!
                documents.remove(name)?.let { documents[to] = it }
                JSONObject()
            }
            "delete" -> existing(p).let { scripts.remove(it); documents.remove(it); JSONObject() }
            "writeStart", "storageWriteStart" -> {
                val name = p.getString("name").let {
                    if (action != "writeStart") existing(p) else if (p.optBoolean("overwrite")) valid(it) else fresh(it)
                }
                val size = p.getLong("size")
                require(size >= 0) { "文件大小无效" }
                val id = "t${++serial}"
                transfers[id] = Transfer(action != "writeStart", name, size)
                JSONObject().put("transferId", id)
            }
            "writeChunk", "storageWriteChunk" -> {
                val transfer = transfer(p, action)
                require(p.getLong("index") == transfer.index) { "分块序号不连续" }
                val bytes = p.getString("content").toByteArray()
                require(bytes.size <= CHUNK && transfer.bytes.size() + bytes.size <= transfer.size) { "分块大小超出声明" }
                transfer.bytes.write(bytes)
                JSONObject().put("nextIndex", ++transfer.index).put("bytes", transfer.bytes.size())
            }
            "writeFinish", "storageWriteFinish" -> {
                val transfer = transfer(p, action)
                transfers.remove(p.getString("transferId"))
                require(transfer.bytes.size().toLong() == transfer.size) { "上传数据不完整" }
                val text = transfer.bytes.toString("UTF-8")
                if (transfer.storage) {
                    val body = JSONObject(text)
                    require(canonical(JSONObject(body.getString("base"))) == canonical(JSONObject(document(transfer.name)))) {
                        "脚本数据已在手环上变化，请重新读取后再保存"
                    }
                    val content = JSONObject(body.getString("content"))
                    require(content.length() == 2 && content.opt("data") is JSONObject && content.opt("config") is JSONObject) {
                        "脚本数据格式无效"
                    }
                    documents[transfer.name] = body.getString("content")
                } else {
                    scripts[transfer.name] = text
                }
                JSONObject().put("name", transfer.name).put("size", transfer.size)
            }
            "storageRead" -> {
                val name = existing(p)
                val id = p.optString("transferId").ifEmpty { "r${++serial}".also { reads[it] = document(name) } }
                val document = reads[id] ?: throw IllegalArgumentException("读取会话不存在")
                chunk(document, p).put("name", name).put("transferId", id).also { if (it.getBoolean("done")) reads.remove(id) }
            }
            else -> throw IllegalArgumentException("不支持的操作：$action")
        }
    }

    private fun valid(name: String) = name.also {
        require(it.length in 1..128 && it.endsWith(".js") && it.none { c -> c == '/' || c == '\\' || c < ' ' }) { "文件名无效" }
    }
    private fun fresh(name: String) = valid(name).also { require(it !in scripts) { "$it 已存在" } }
    private fun existing(p: JSONObject) = p.getString("name").also { require(it in scripts) { "$it 不存在" } }

    private fun transfer(p: JSONObject, action: String) = transfers[p.getString("transferId")]
        ?.takeIf { it.storage == action.startsWith("storage") } ?: throw IllegalArgumentException("传输会话不存在")

    /** At most [CHUNK] UTF-8 bytes from the offset, cut at a code point boundary. */
    private fun chunk(text: String, p: JSONObject): JSONObject {
        val bytes = text.toByteArray()
        val offset = p.getLong("offset")
        require(offset in 0..bytes.size && (offset == bytes.size.toLong() || bytes[offset.toInt()].toInt() and 0xC0 != 0x80)) {
            "读取位置无效"
        }
        var end = minOf(offset.toInt() + CHUNK, bytes.size)
        while (end < bytes.size && bytes[end].toInt() and 0xC0 == 0x80) end--
        return JSONObject().put("content", String(bytes, offset.toInt(), end - offset.toInt(), Charsets.UTF_8))
            .put("size", bytes.size).put("nextOffset", end).put("done", end == bytes.size)
    }

    /** JSON text with keys sorted, so two documents compare by content. */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        is Number -> JSONObject.numberToString(value)
        else -> value.toString()
    }
}
