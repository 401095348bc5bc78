/*
 * Holds the constants and JSON helpers shared by the sync code: a hello check that rejects a
 * mismatched protocol version and reports script storage support, validation of storage documents
 * and script names, strict UTF-8 decoding, and splitting text into byte-bounded chunks.
 * requiredLong is the common reader for numeric fields, and both syncCapabilities and
 * isSyncEnvelope compare through it, so negative, fractional or string values count as invalid
 * there.
 */
package icu.ccicc.jslab.sync.protocol

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import org.json.JSONObject

internal const val WEAR_PACKAGE = "icu.ccicc.jslab"
internal const val PROTOCOL_VERSION = 2
internal const val SCRIPT_STORAGE_PROTOCOL = 1
/**
 * Default chunk size for utf8Chunks, counted in UTF-8 bytes rather than chars.
 */
internal const val CHUNK_BYTES = 4_096

/**
 * Rejects an incompatible sync protocol. A missing or invalid
 * scriptStorageProtocol means the peer has no script storage support.
 */
internal fun syncCapabilities(hello: JSONObject): SyncCapabilities {
    val version = hello.requiredLong("protocol")
    require(version == PROTOCOL_VERSION.toLong()) { "手环同步协议不兼容" }
    return SyncCapabilities(
        scriptStorageSupported = runCatching {
            // runCatching turns a missing or invalid field into false, so an older peer still
            // passes the handshake without storage support.
            hello.requiredLong("scriptStorageProtocol") == SCRIPT_STORAGE_PROTOCOL.toLong()
        }.getOrDefault(false),
    )
}

/** Accepts only a document made of exactly the data and config objects. */
internal fun validateStorageDocument(content: String): JSONObject {
    val document = JSONObject(content)
    // Any extra key fails the check, and so does a missing data or config or one that is not an
    // object; malformed JSON already throws in the constructor.
    require(document.keys().asSequence().all { it == "data" || it == "config" } &&
        document.opt("data") is JSONObject &&
        document.opt("config") is JSONObject) {
        "脚本数据必须是包含 data 和 config 两个对象的 JSON"
    }
    return document
}

internal fun json(vararg pairs: Pair<String, Any>): JSONObject {
    val result = JSONObject()
    pairs.forEach { (key, value) -> result.put(key, value) }
    return result
}

/**
 * The length limit counts UTF-16 chars, and a bare ".js" passes; separators, control chars and DEL
 * are refused.
 */
internal fun validScriptName(name: String): Boolean =
    name.isNotEmpty() && name.length <= 128 && name.endsWith(".js", ignoreCase = true) &&
        name.none { it == '/' || it == '\\' || it.code < 32 || it.code == 127 }

/**
 * REPORT makes malformed bytes throw instead of becoming replacement characters.
 */
@Throws(CharacterCodingException::class)
internal fun decodeUtf8(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()

/**
 * Splits at code point boundaries into chunks of at most [limit] UTF-8 bytes.
 * Lone surrogates are rejected.
 */
internal fun utf8Chunks(content: String, limit: Int = CHUNK_BYTES): Sequence<String> = sequence {
    // Needs room for a 4-byte code point so every chunk advances; like the surrogate check, it
    // runs lazily on the first pull.
    require(limit >= 4)
    var start = 0
    while (start < content.length) {
        var end = start
        var bytes = 0
        while (end < content.length) {
            // A lone surrogate comes back as its own value, while a valid pair combines to at
            // least 0x10000.
            val codePoint = content.codePointAt(end)
            if (codePoint in 0xD800..0xDFFF) {
                throw IllegalArgumentException("脚本含有无效的 Unicode 字符")
            }
            val size = when {
                codePoint < 0x80 -> 1
                codePoint < 0x800 -> 2
                codePoint < 0x10000 -> 3
                else -> 4
            }
            // With limit 4, "aé😀" sums 1+2=3, then 😀 would reach 7, so "aé" is yielded and "😀"
            // follows alone.
            if (bytes + size > limit) break
            bytes += size
            // Supplementary code points span two chars.
            end += Character.charCount(codePoint)
        }
        yield(content.substring(start, end))
        start = end
    }
}

/** Reads a non-negative integral value, optionally also from a decimal string. */
internal fun JSONObject.requiredLong(key: String, allowString: Boolean = false): Long =
    when (val value = opt(key)) {
        is Int, is Long, is Short, is Byte -> (value as Number).toLong().takeIf { it >= 0 }
        is String -> value.takeIf { allowString }?.toLongOrNull()?.takeIf { it >= 0 }
        else -> null
    } ?: throw IllegalArgumentException("设备返回了无效的 $key")

/**
 * Any missing or invalid "v" gives false rather than throwing.
 */
internal fun JSONObject.isSyncEnvelope(): Boolean =
    runCatching { requiredLong("v") == PROTOCOL_VERSION.toLong() }.getOrDefault(false)
