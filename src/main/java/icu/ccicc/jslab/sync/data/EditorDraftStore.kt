/*
 * Stores one editor draft as JSON text behind a suspending read/write interface, where read may
 * return null. encodeDraft flattens the draft's document fields and editor-open flag, and
 * decodeDraft parses them back, validating the name and kind and filling defaults for missing
 * fields.
 */
package icu.ccicc.jslab.sync.data

import icu.ccicc.jslab.sync.EditorDocument
import icu.ccicc.jslab.sync.EditorKind
import icu.ccicc.jslab.sync.protocol.json
import icu.ccicc.jslab.sync.protocol.validScriptName
import org.json.JSONObject

interface EditorDraftStore {
    suspend fun read(): SavedEditorDraft?
    suspend fun write(draft: SavedEditorDraft?)
}

/**
 * A null deviceId is written as an empty string, while null savedContent and storageBase become
 * JSON null. The kind is stored by enum name.
 */
internal fun encodeDraft(draft: SavedEditorDraft): String {
    val document = draft.document
    return json(
        "name" to document.name,
        "content" to document.content,
        "savedContent" to (document.savedContent ?: JSONObject.NULL),
        "deviceId" to (document.deviceId ?: ""),
        "remoteExists" to document.remoteExists,
        "editorOpen" to draft.editorOpen,
        "kind" to document.kind.name,
        "storageBase" to (document.storageBase ?: JSONObject.NULL),
    ).toString()
}

internal fun decodeDraft(text: String): SavedEditorDraft {
    val value = JSONObject(text)
    val name = value.getString("name")
    // An invalid name throws IllegalArgumentException with no message.
    require(validScriptName(name))
    val kind = if (value.has("kind")) {
        EditorKind.entries.firstOrNull { it.name == value.getString("kind") }
            ?: error("无法识别的草稿类型")
    } else {
        // 缺少 kind 字段的草稿按脚本草稿处理。
        EditorKind.Script
    }
    // Both null and an empty string become null.
    val storageBase = if (value.isNull("storageBase")) null
    else value.optString("storageBase").takeIf { it.isNotEmpty() }
    // An empty string maps back to null, so a null deviceId written by encodeDraft round-trips.
    val deviceId = value.optString("deviceId").takeIf { it.isNotEmpty() }
    // ScriptData drafts must carry both storageBase and deviceId.
    require(
        kind != EditorKind.ScriptData ||
            (storageBase != null && deviceId != null)
    ) { "脚本数据草稿缺少原始内容或所属设备" }
    return SavedEditorDraft(
        document = EditorDocument(
            name = name,
            content = value.getString("content"),
            savedContent = value.takeIf { !it.isNull("savedContent") }
                ?.getString("savedContent"),
            deviceId = deviceId,
            remoteExists = value.optBoolean("remoteExists"),
            kind = kind,
            storageBase = storageBase,
        ),
        // 缺少该字段时默认保持编辑器打开。
        editorOpen = value.optBoolean("editorOpen", true),
    )
}
