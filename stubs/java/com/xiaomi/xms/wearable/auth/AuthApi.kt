// Stand-in for the Xiaomi wearable SDK (no registry serves it): only what XiaomiTransport calls.
package com.xiaomi.xms.wearable.auth

import com.xiaomi.xms.wearable.tasks.Task
import standin.StandInWatch

enum class Permission { DEVICE_MANAGER }

class AuthApi internal constructor() {
    fun checkPermission(nodeId: String, permission: Permission) = Task.of { StandInWatch.node(nodeId); true }
    fun requestPermission(nodeId: String, vararg permissions: Permission) =
        Task.of { StandInWatch.node(nodeId); permissions.toList() }
}
