/*
 * Wraps the Xiaomi Wearable SDK so that one phone-side object can list connected wearables, bind
 * to one of them, send it text and report what happens as a stream of WearEvent values. SDK
 * callbacks from the service, message and data listeners are turned into events and emitted
 * through a shared flow. The id of the bound node, kept in active, is the shared state: connect
 * sets it, disconnect clears it, and the listeners drop anything from other nodes. Call connect
 * before launch or send.
 */
package icu.ccicc.jslab.sync.data

import android.content.Context

import com.xiaomi.xms.wearable.Wearable
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.DataItem
import com.xiaomi.xms.wearable.node.NodeApi
import com.xiaomi.xms.wearable.node.OnDataChangedListener
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener
import com.xiaomi.xms.wearable.service.ServiceApi
import com.xiaomi.xms.wearable.tasks.Task

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class XiaomiTransport(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val nodeApi: NodeApi = Wearable.getNodeApi(context.applicationContext)
    private val messageApi: MessageApi = Wearable.getMessageApi(context.applicationContext)
    private val authApi: AuthApi = Wearable.getAuthApi(context.applicationContext)
    private val serviceApi: ServiceApi = Wearable.getServiceApi(context.applicationContext)
    /**
     * With no replay, events emitted while nothing collects are dropped. The extra buffer of 64
     * lets emits complete without waiting on slow collectors.
     */
    private val mutableEvents = MutableSharedFlow<WearEvent>(extraBufferCapacity = 64)
    /**
     * Holds the bound node id, or null when no device is bound.
     */
    private var active: String? = null

    val events: SharedFlow<WearEvent> = mutableEvents.asSharedFlow()

    private val serviceListener = object : OnServiceConnectionListener {
        override fun onServiceConnected() {
            emit(WearEvent.Available)
        }
        override fun onServiceDisconnected() {
            emit(WearEvent.Lost(null, "与小米运动健康的连接已断开"))
        }
    }
    /**
     * The payload is copied so collectors hold their own array, separate from the one the SDK
     * passed in.
     */
    private val messageListener = OnMessageReceivedListener { nodeId, payload ->
        if (nodeId == active) emit(WearEvent.Message(nodeId, payload.copyOf()))
    }
    /**
     * A status of 1 emits Available. Any other status emits Lost with the node id.
     */
    private val connectionListener = OnDataChangedListener { nodeId, item, status ->
        if (nodeId != active || item.type != DataItem.ITEM_CONNECTION.type) return@OnDataChangedListener
        if (status.connectedStatus == 1) emit(WearEvent.Available) else emit(WearEvent.Lost(nodeId, "穿戴设备已断开连接"))
    }

    init { serviceApi.registerServiceConnectionListener(serviceListener) }

    /**
     * The listener callbacks cannot suspend, so each event is emitted from a new coroutine in
     * scope. Once scope is cancelled, no more events are emitted.
     */
    private fun emit(event: WearEvent) { scope.launch { mutableEvents.emit(event) } }

    suspend fun devices(): List<WearDevice> = withTimeout(15_000) {
        // Nodes with a null name get a fixed fallback label. After 15 seconds the call fails with
        // a timeout exception.
        nodeApi.connectedNodes.await().map { WearDevice(it.id, it.name ?: "Xiaomi 穿戴设备") }
    }

    /**
     * Calls disconnect first, so listeners for an earlier node are removed before a new node is
     * bound. A failed require throws IllegalArgumentException.
     */
    suspend fun connect(device: WearDevice) = withTimeout(20_000) {
        disconnect()
        val granted = authApi.checkPermission(device.id, Permission.DEVICE_MANAGER).await()
        if (granted != true) {
            val status = authApi.requestPermission(device.id, Permission.DEVICE_MANAGER).await()
            require(status.any { it.name == Permission.DEVICE_MANAGER.name }) { "请在小米运动健康中授予设备管理权限" }
        }
        require(nodeApi.isWearAppInstalled(device.id).await() == true) { "请先在穿戴设备上安装 JSLab，并确认两端签名一致" }
        // Set before the listeners are added, so callbacks that arrive during setup already pass
        // the node filter.
        active = device.id
        try {
            messageApi.addListener(device.id, messageListener).await()
            nodeApi.subscribe(device.id, DataItem.ITEM_CONNECTION, connectionListener).await()
            nodeApi.launchWearApp(device.id, "hap://app/icu.ccicc.jslab/pages/index").await()
        } catch (exception: Exception) {
            disconnect()
            throw exception
        }
    }

    suspend fun launch() {
        // Throws IOException when connect has not succeeded or disconnect has cleared the node.
        val nodeId = active ?: throw IOException("请先连接穿戴设备")
        withTimeout(15_000) {
            nodeApi.launchWearApp(nodeId, "hap://app/icu.ccicc.jslab/pages/index").await()
        }
    }

    suspend fun send(message: String) {
        val nodeId = active ?: throw IOException("请先连接穿戴设备")
        withTimeout(15_000) {
            messageApi.sendMessage(nodeId, message.toByteArray(Charsets.UTF_8)).await()
        }
    }

    fun disconnect() {
        val nodeId = active
        // Cleared before the listeners are removed, so callbacks that arrive meanwhile are
        // ignored. Failures while removing are swallowed, and the returned tasks are not awaited.
        active = null
        if (nodeId != null) {
            runCatching { messageApi.removeListener(nodeId) }
            runCatching { nodeApi.unsubscribe(nodeId, DataItem.ITEM_CONNECTION) }
        }
    }

    fun close() {
        disconnect()
        // After this call, the service connection events stop as well.
        serviceApi.unregisterServiceConnectionListener(serviceListener)
    }
}

/** Suspends until a Xiaomi Wearable task either succeeds or fails. */
suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
    // The isActive checks stop a cancelled or already resumed continuation from being resumed
    // again.
    addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
}
