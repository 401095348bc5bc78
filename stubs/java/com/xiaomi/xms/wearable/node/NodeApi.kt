// Stand-in for the Xiaomi wearable SDK (no registry serves it): only what XiaomiTransport calls.
package com.xiaomi.xms.wearable.node

import com.xiaomi.xms.wearable.tasks.Task
import standin.StandInWatch

class Node(val id: String, val name: String?)
class DataItem private constructor(val type: Int) { companion object { val ITEM_CONNECTION = DataItem(1) } }
/** connectedStatus 1 is connected, anything else lost. */
class DataQueryResult(val connectedStatus: Int)
fun interface OnDataChangedListener { fun onDataChanged(nodeId: String, item: DataItem, result: DataQueryResult) }

class NodeApi internal constructor() {
    val connectedNodes: Task<List<Node>> get() = Task.of { StandInWatch.nodes() }
    /**
     * Always true for a connected node in this stub, whereas the SDK reports whether the watch app
     * is installed.
     */
    fun isWearAppInstalled(nodeId: String) = Task.of { StandInWatch.node(nodeId); true }
    fun subscribe(nodeId: String, item: DataItem, listener: OnDataChangedListener) =
        Task.of { StandInWatch.node(nodeId); StandInWatch.watchers[nodeId] = listener }
    fun unsubscribe(nodeId: String, item: DataItem) = Task.of { StandInWatch.watchers.remove(nodeId); Unit }
    fun launchWearApp(nodeId: String, uri: String) = Task.of { StandInWatch.node(nodeId); StandInWatch.launches += uri; Unit }
}
