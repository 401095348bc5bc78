package icu.ccicc.jslab.sync

import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.ccicc.jslab.sync.data.CloudProxy
import icu.ccicc.jslab.sync.data.FileEditorDraftStore
import icu.ccicc.jslab.sync.data.SavedEditorDraft
import icu.ccicc.jslab.sync.data.decodeDraft
import icu.ccicc.jslab.sync.data.encodeDraft
import icu.ccicc.jslab.sync.protocol.RpcClient
import icu.ccicc.jslab.sync.protocol.ScriptClient
import icu.ccicc.jslab.sync.protocol.json
import icu.ccicc.jslab.sync.protocol.requiredLong
import icu.ccicc.jslab.sync.protocol.syncCapabilities
import icu.ccicc.jslab.sync.protocol.utf8Chunks
import icu.ccicc.jslab.sync.protocol.validScriptName
import icu.ccicc.jslab.sync.protocol.validateStorageDocument
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the sync rests on: names, chunks, replies, drafts and the cloud forwarding checks. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun namesNumbersAndChunks() {
        // "Hello.JS" is accepted, so the .js suffix check ignores case.
        assertTrue(validScriptName("Hello.JS"))
        // The last name is 126 characters plus ".js", which makes 129 characters.
        listOf("", "a.txt", "a/b.js", "a\u0001.js", "x".repeat(126) + ".js").forEach { assertFalse(it, validScriptName(it)) }
        // With a 4-byte limit, "a中" fills exactly 4 bytes (1 plus 3), and "é" needs 2 more, so it
        // starts a second chunk.
        assertEquals(listOf("a中", "é"), utf8Chunks("a中é", 4).toList())
        // Each emoji is 4 bytes, and two would need 8 bytes against a limit of 5, so each one gets
        // its own chunk.
        assertEquals(listOf("😀", "😀"), utf8Chunks("😀😀", 5).toList())
        // A lone high surrogate cannot be encoded, so chunking throws instead of replacing it.
        assertThrows(IllegalArgumentException::class.java) { utf8Chunks("a\uD800b").toList() }
        // allowString lets "7" parse as 7; without it a string, a negative value, a fraction or a
        // missing key all throw.
        assertEquals(7L, JSONObject("""{"n":"7"}""").requiredLong("n", allowString = true))
        listOf("""{"n":-1}""", """{"n":"7"}""", """{"n":1.5}""", "{}").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { JSONObject(it).requiredLong("n") }
        }
    }

    @Test
    fun helloAndScriptData() {
        // A numeric scriptStorageProtocol with protocol 2 enables script storage, a non-numeric
        // one only disables it, and protocol 1 is rejected outright.
        assertTrue(syncCapabilities(JSONObject("""{"protocol":2,"scriptStorageProtocol":1}""")).scriptStorageSupported)
        assertFalse(syncCapabilities(JSONObject("""{"protocol":2,"scriptStorageProtocol":"x"}""")).scriptStorageSupported)
        assertThrows(IllegalArgumentException::class.java) { syncCapabilities(JSONObject("""{"protocol":1}""")) }
        // A storage document must be an object with exactly data and config as objects, so a
        // missing config, an extra key or an array for data are all rejected.
        validateStorageDocument("""{"data":{},"config":{}}""")
        listOf("""{"data":{}}""", """{"data":{},"config":{},"x":1}""", """{"data":[],"config":{}}""").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { validateStorageDocument(it) }
        }
    }

    /** A peer that answers each read with [reply] for the requested offset. */
    private fun client(reply: (Long) -> JSONObject): ScriptClient {
        // lateinit lets the send lambda call receive on the same client it belongs to; optLong
        // gives 0 when a request carries no offset.
        lateinit var rpc: RpcClient
        rpc = RpcClient { text ->
            val request = JSONObject(text)
            val offset = request.getJSONObject("payload").optLong("offset")
            rpc.receive(json("v" to 2, "type" to "response", "id" to request.getString("id"), "ok" to true, "result" to reply(offset)))
        }
        return ScriptClient(rpc)
    }

    @Test
    fun readRejectsChunksThatDoNotAddUp() = runBlocking {
        // done is set exactly when nextOffset reaches size.
        fun part(content: String, size: Long, next: Long) =
            json("name" to "a.js", "content" to content, "size" to size, "nextOffset" to next, "done" to (next == size))
        // At offset 0 the peer sends "中" (3 bytes) with nextOffset 3 of 4, and at offset 3 it
        // sends "b" with nextOffset 4, which equals size, so the read joins the chunks to "中b".
        assertEquals("中b", client { if (it == 0L) part("中", 4, 3) else part("b", 4, 4) }.read("a.js"))
        // The size changes mid-read, the offset does not match the chunk, or a step does not advance.
        listOf<(Long) -> JSONObject>(
            { if (it == 0L) part("中", 4, 3) else part("b", 5, 4) },
            { part("ab", 4, 3) },
            { part("", 4, 0) },
        ).forEach { reply -> assertThrows(IllegalArgumentException::class.java) { runBlocking { client(reply).read("a.js") } } }
    }

    @Test
    fun repliesAndDisconnect() = runBlocking {
        lateinit var rpc: RpcClient
        // Each action sets how the peer answers: "fail" returns ok false with an error, "empty"
        // returns ok true with no result, and any other action drops the connection while the
        // request waits.
        rpc = RpcClient { text ->
            val id = JSONObject(text).getString("id")
            when (JSONObject(text).getString("action")) {
                "fail" -> rpc.receive(json("v" to 2, "type" to "response", "id" to id, "ok" to false, "error" to "坏了"))
                "empty" -> rpc.receive(json("v" to 2, "type" to "response", "id" to id, "ok" to true))
                else -> rpc.disconnect()
            }
        }
        // The peer's error text becomes the IOException message, a success with no result gives
        // the invalid-format message, and a disconnect fails the waiting request with the
        // disconnected message.
        assertEquals("坏了", assertThrows(IOException::class.java) { runBlocking { rpc.request("fail") } }.message)
        assertEquals("设备响应格式无效", assertThrows(IOException::class.java) { runBlocking { rpc.request("empty") } }.message)
        assertEquals("设备连接已断开，请重新连接后重试",
            assertThrows(IOException::class.java) { runBlocking { rpc.request("drop") } }.message)
    }

    @Test
    fun draftsRoundTripAndOneFileRemains() = runBlocking {
        val data = EditorDocument(name = "a.js", content = "{}", deviceId = "d", kind = EditorKind.ScriptData, storageBase = "{}")
        // Both sides get the id "x", so the comparison ignores whatever id decoding produces.
        assertEquals(data.copy(id = "x"), decodeDraft(encodeDraft(SavedEditorDraft(data, false))).document.copy(id = "x"))
        // A script-data draft with no storage base is rejected on decode.
        assertThrows(IllegalArgumentException::class.java) {
            decodeDraft(encodeDraft(SavedEditorDraft(data.copy(storageBase = null), true)))
        }
        // A draft without a kind decodes as a plain script.
        assertEquals(EditorKind.Script, decodeDraft("""{"name":"b.js","content":"","savedContent":null}""").document.kind)
        // A new document with no saved content counts as dirty.
        assertTrue(EditorDocument(name = "n.js", content = "").dirty)

        val dir = Files.createTempDirectory("drafts").toFile()
        val store = FileEditorDraftStore(File(dir, "draft.json"))
        val script = SavedEditorDraft(EditorDocument(name = "b.js", content = "x"), true)
        store.write(script)
        // The second write replaces the first: read returns the ScriptData draft, and no file is
        // left at the exact path given to the store.
        store.write(SavedEditorDraft(data, true))
        assertEquals(EditorKind.ScriptData, store.read()?.document?.kind)
        assertFalse(File(dir, "draft.json").exists())
        // Writing null clears the draft, so the next read returns null.
        store.write(null)
        assertNull(store.read())
    }

    @Test
    fun cloudForwardingChecks() = runBlocking {
        // Paths are matched anywhere in the string, so a prefix before /api/cloud still counts,
        // and a market path carries source only when it ends in /source.
        assertTrue(CloudProxy.carriesSource("/x/api/cloud/device/scripts/a"))
        assertTrue(CloudProxy.carriesSource("/api/cloud/market/7/source"))
        assertFalse(CloudProxy.carriesSource("/api/cloud/market/7"))
        assertFalse(CloudProxy.carriesSource("/scripts"))
        val proxy = CloudProxy()
        // Each payload must fail: an unparsable URL, credentials in the URL, PATCH, a Cookie
        // header, CR LF inside a header value, and a 65,537-character body.
        listOf(
            json("url" to "not a url"),
            json("url" to "http://u:p@127.0.0.1/"),
            json("url" to "http://127.0.0.1/", "method" to "PATCH"),
            json("url" to "http://127.0.0.1/", "headers" to json("Cookie" to "a")),
            json("url" to "http://127.0.0.1/", "headers" to json("Accept" to "a\r\nX: b")),
            json("url" to "http://127.0.0.1/", "method" to "POST", "body" to "x".repeat(65_537)),
        ).forEach { payload ->
            val failure = runCatching { proxy.forward(payload) }.exceptionOrNull()
            // runCatching collects the failure, so either IllegalArgumentException or IOException
            // counts as a refusal.
            assertTrue("$payload", failure is IllegalArgumentException || failure is IOException)
        }
    }
}
