// Stand-in for the Xiaomi wearable SDK (no registry serves it): only what XiaomiTransport calls.
package com.xiaomi.xms.wearable.service

import com.xiaomi.xms.wearable.tasks.Task

interface OnServiceConnectionListener {
    fun onServiceConnected()
    fun onServiceDisconnected()
}

/** The stand-in service is always up: a registered listener hears once that it is connected. */
class ServiceApi internal constructor() {
    private val listeners = mutableSetOf<OnServiceConnectionListener>()

    fun registerServiceConnectionListener(listener: OnServiceConnectionListener) {
        listeners += listener
        Task.post { if (listener in listeners) listener.onServiceConnected() }
    }
    fun unregisterServiceConnectionListener(listener: OnServiceConnectionListener) { listeners -= listener }
}
