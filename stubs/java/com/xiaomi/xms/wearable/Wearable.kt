// Stand-in for the Xiaomi wearable SDK (no registry serves it): only what XiaomiTransport calls.
package com.xiaomi.xms.wearable

import android.content.Context
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.node.NodeApi
import com.xiaomi.xms.wearable.service.ServiceApi

object Wearable {
    fun getNodeApi(context: Context) = NodeApi()
    fun getMessageApi(context: Context) = MessageApi()
    fun getAuthApi(context: Context) = AuthApi()
    fun getServiceApi(context: Context) = ServiceApi()
}
