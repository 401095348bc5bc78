/*
 * Defines the contract for a link to a wearable device. Callers discover and connect, then list,
 * read, write, rename, create, delete and launch scripts over that link. Link status is held as a
 * StateFlow, while file changes, device-list changes and error texts arrive on separate flows.
 * Read and write calls report transfer progress through the callback.
 */
package icu.ccicc.jslab.sync.data

import icu.ccicc.jslab.sync.protocol.TransferProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException

interface SyncSession {
    val state: StateFlow<LinkState>

    val changes: Flow<Unit>

    val deviceChanges: Flow<Unit>

    val errors: Flow<String>

    var proxyEnabled: Boolean

    suspend fun discover()

    suspend fun connect(device: WearDevice)

    suspend fun refresh()

    suspend fun read(name: String, progress: (TransferProgress) -> Unit): String

    suspend fun write(name: String, content: String, overwrite: Boolean, progress: (TransferProgress) -> Unit)

    suspend fun delete(name: String)

    suspend fun rename(name: String, newName: String)

    suspend fun create(name: String)

    suspend fun launch()

    /**
     * By default this throws IllegalStateException via error(), so script-data editing exists only
     * where an implementation overrides it.
     */
    @Throws(JSONException::class)
    suspend fun readStorage(name: String, progress: (TransferProgress) -> Unit): String =
        error("当前手环不支持编辑脚本数据，请升级 JSLab")

    /**
     * Like readStorage, the default throws unless an implementation overrides it.
     */
    suspend fun writeStorage(name: String, base: String, content: String, progress: (TransferProgress) -> Unit): Unit =
        error("当前手环不支持编辑脚本数据，请升级 JSLab")

    fun disconnect()

    fun close()
}
