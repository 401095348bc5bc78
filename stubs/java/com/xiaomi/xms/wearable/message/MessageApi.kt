// Stand-in for the Xiaomi wearable SDK (no registry serves it): only what XiaomiTransport calls.
package com.xiaomi.xms.wearable.message

import com.xiaomi.xms.wearable.tasks.Task
import standin.StandInWatch

fun interface OnMessageReceivedListener { fun onMessageReceived(nodeId: String, message: ByteArray) }

class MessageApi internal constructor() {
    fun addListener(nodeId: String, listener: OnMessageReceivedListener) =
        Task.of { StandInWatch.node(nodeId); StandInWatch.listeners[nodeId] = listener }
    fun removeListener(nodeId: String) = Task.of { StandInWatch.listeners.remove(nodeId); Unit }
    fun sendMessage(nodeId: String, message: ByteArray) = Task.of { StandInWatch.receive(nodeId, message.copyOf()) }
}
