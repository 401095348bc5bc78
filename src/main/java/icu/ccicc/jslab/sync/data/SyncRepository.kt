package icu.ccicc.jslab.sync.data

import android.content.Context
import icu.ccicc.jslab.sync.protocol.RpcClient
import icu.ccicc.jslab.sync.protocol.PROTOCOL_VERSION
import icu.ccicc.jslab.sync.protocol.ScriptClient
import icu.ccicc.jslab.sync.protocol.ScriptStorageClient
import icu.ccicc.jslab.sync.protocol.TransferProgress
import icu.ccicc.jslab.sync.protocol.decodeUtf8
import icu.ccicc.jslab.sync.protocol.isSyncEnvelope
import icu.ccicc.jslab.sync.protocol.json
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * Wires a single transport into one RpcClient, which both ScriptClient and ScriptStorageClient
 * use, so every request and reply for the connected watch flows over the same link; state changes
 * go out through StateFlow and SharedFlow signals.
 */
internal class SyncRepository(context: Context, private val scope: CoroutineScope) : SyncSession {
    private val transport = XiaomiTransport(context, scope)
    private val rpc = RpcClient(transport::send)
    private val scripts = ScriptClient(rpc)
    private val scriptStorage = ScriptStorageClient(rpc)
    private val proxy = CloudProxy()
    private val mutableState = MutableStateFlow(LinkState())
    override val state: StateFlow<LinkState> = mutableState.asStateFlow()
    /**
     * With no replay and a buffer of one, tryEmit folds bursts of change signals into at most one
     * pending notification.
     */
    override val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val errors = MutableSharedFlow<String>(extraBufferCapacity = 4)
    override val deviceChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override var proxyEnabled = true
    // Bumped on every disconnect so results of work started earlier are dropped.
    private var generation = 0L
    /**
     * The job is a child of the scope's Job, so cancelling the scope also stops proxy work; as a
     * SupervisorJob, one failed proxy request does not cancel the others.
     */
    private var cloudSession = SupervisorJob(scope.coroutineContext[Job])
    /**
     * Caps concurrent cloud forwards at four; further requests suspend until a permit frees up.
     */
    private val cloudSlots = Semaphore(CloudProxyConcurrency)

    init {
        scope.launch {
            transport.events.collect { event ->
                when (event) {
                    WearEvent.Available -> deviceChanges.tryEmit(Unit)
                    is WearEvent.Lost -> if (mutableState.value.device != null && (event.nodeId == null || event.nodeId == mutableState.value.device?.id)) {
                        disconnect()
                        // Uses the suspending emit, so this reason is not dropped when the
                        // four-slot buffer is full.
                        errors.emit(event.reason)
                        deviceChanges.tryEmit(Unit)
                    }

                    is WearEvent.Message -> if (event.nodeId == mutableState.value.device?.id)
                        // Decoding, JSON parsing and handling errors are all reported as the same
                        // generic message.
                        runCatching { handleMessage(JSONObject(decodeUtf8(event.bytes))) }
                            .onFailure { errors.tryEmit(MessageFailed) }
                }
            }
        }
    }

    private fun handleMessage(message: JSONObject) {
        // Anything that is not a sync envelope is ignored silently.
        if (!message.isSyncEnvelope()) return
        when (message.optString("type")) {
            "response" -> rpc.receive(message)
            "event" -> if (message.optString("event") == FilesChangedEvent) changes.tryEmit(Unit)
            "request" -> if (message.optString("action") == CloudProxyAction) {
                val id = message.optString("id")
                // A request without an id is dropped, because its response could not be matched on
                // the watch.
                if (id.isEmpty()) return
                val epoch = generation
                // Epoch and session are captured now, so a disconnect during forwarding cancels
                // this job and discards its reply.
                val session = cloudSession
                scope.launch(session) {
                    val response = try {
                        // When forwarding is off, check throws with CloudProxyDisabled, and the
                        // generic catch below turns that text into an error response.
                        check(proxyEnabled) { CloudProxyDisabled }
                        cloudSlots.withPermit { proxy.forward(message.getJSONObject("payload")) }.let {
                            json("v" to PROTOCOL_VERSION, "type" to "response", "id" to id, "ok" to true, "result" to it)
                        }
                    } catch (failure: CancellationException) {
                        // Cancellation is rethrown so a disconnect stops the job instead of
                        // sending a failure response.
                        throw failure
                    } catch (failure: Exception) {
                        json("v" to PROTOCOL_VERSION, "type" to "response", "id" to id, "ok" to false, "error" to (failure.message ?: CloudProxyFailed))
                    }
                    // The reply is dropped if a disconnect happened while forwarding.
                    if (epoch != generation) return@launch
                    // Send failures are swallowed; the watch gets no reply in that case.
                    runCatching { transport.send(response.toString()) }
                }
            }
        }
    }

    override suspend fun discover() {
        val epoch = generation
        val devices = transport.devices()
        // A device list that arrives after a disconnect is not written to state.
        if (epoch == generation) mutableState.update { it.copy(devices = devices) }
    }

    override suspend fun connect(device: WearDevice) {
        // Clears any previous link and bumps generation before the new epoch is captured.
        disconnect()
        val epoch = generation
        try {
            mutableState.update { it.copy(phase = ConnectionPhase.Connecting, device = device) }
            transport.connect(device)
            // Waits two seconds after the transport connects before sending hello.
            delay(ServiceReady.inWholeMilliseconds)
            val capabilities = scripts.hello()
            // Each suspension point is followed by an epoch check, so a disconnect during the
            // handshake aborts the connect with DeviceDisconnected.
            check(epoch == generation) { DeviceDisconnected }
            val loaded = scripts.list()
            check(epoch == generation) { DeviceDisconnected }
            mutableState.update { it.copy(phase = ConnectionPhase.Ready, files = loaded, syncedAt = System.currentTimeMillis(), scriptStorageSupported = capabilities.scriptStorageSupported) }
        } catch (failure: Exception) {
            // Tears down only if no newer disconnect or connect has taken over, then rethrows to
            // the caller.
            if (epoch == generation) disconnect()
            throw failure
        }
    }

    /**
     * File operations require the Ready phase, which only a completed connect sets.
     */
    private fun ready() = check(mutableState.value.phase == ConnectionPhase.Ready) { DeviceNotConnected }

    override suspend fun refresh() {
        ready()
        val epoch = generation
        val loaded = scripts.list()
        check(epoch == generation) { DeviceDisconnected }
        mutableState.update { it.copy(files = loaded, syncedAt = System.currentTimeMillis()) }
    }

    override suspend fun create(name: String) {
        ready()
        return scripts.create(name)
    }

    override suspend fun read(name: String, progress: (TransferProgress) -> Unit): String {
        ready()
        return scripts.read(name, progress)
    }

    override suspend fun write(name: String, content: String, overwrite: Boolean, progress: (TransferProgress) -> Unit) {
        ready()
        return scripts.write(name, content, overwrite, progress)
    }

    override suspend fun rename(name: String, newName: String) {
        ready()
        return scripts.rename(name, newName)
    }

    override suspend fun delete(name: String) {
        ready()
        return scripts.delete(name)
    }

    /**
     * Storage calls also need the capability reported by hello during connect.
     */
    private fun storageReady() {
        ready()
        check(mutableState.value.scriptStorageSupported) { ScriptStorageUnsupported }
    }

    override suspend fun readStorage(name: String, progress: (TransferProgress) -> Unit): String {
        storageReady()
        return scriptStorage.read(name, progress)
    }

    override suspend fun writeStorage(name: String, base: String, content: String, progress: (TransferProgress) -> Unit) {
        storageReady()
        return scriptStorage.write(name, base, content, progress)
    }

    override suspend fun launch() {
        ready()
        transport.launch()
    }

    override fun disconnect() {
        // Incrementing first invalidates every epoch captured by in-flight work before anything
        // else is torn down.
        generation++
        rpc.disconnect()
        cloudSession.cancel()
        // A fresh session replaces the cancelled one so later proxy requests can still launch.
        cloudSession = SupervisorJob(scope.coroutineContext[Job])
        transport.disconnect()
        // Resets the link to a default state but keeps the discovered device list.
        mutableState.update { LinkState(devices = it.devices) }
    }

    override fun close() {
        disconnect()
        // disconnect already replaced the session, so this cancels the fresh one it created.
        cloudSession.cancel()
        transport.close()
    }

    private companion object {
        val ServiceReady = 2.seconds
        const val CloudProxyAction = "cloudProxy"
        const val FilesChangedEvent = "filesChanged"
        const val CloudProxyDisabled = "手机端已关闭云端转发"
        const val CloudProxyFailed = "cloud_proxy_failed"
        const val CloudProxyConcurrency = 4
        const val MessageFailed = "收到无效的设备消息，请检查手环应用版本"
        const val DeviceNotConnected = "请先连接穿戴设备"
        const val DeviceDisconnected = "设备连接已断开"
        const val ScriptStorageUnsupported = "当前手环不支持编辑脚本数据，请升级 JSLab"
    }
}
