/*
 * Holds two shared flags and notifies registered callbacks on the main thread whenever update is
 * called.
 */
package cn.dranorel.caller.util

import android.os.Handler
import android.os.Looper

/** 拨号 App 的两个独立状态：standby（停留）与 connected（拨号 WebSocket 是否已连接）；
 *  更新后在主线程通知订阅者。 */
object DialStatus {
    @Volatile var standby = false
    @Volatile var connected = false

    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()

    /** 仅非空字段生效；更新后 post 到主线程通知订阅者。 */
    fun update(standby: Boolean? = null, connected: Boolean? = null) {
        if (standby != null) this.standby = standby
        if (connected != null) this.connected = connected
        // A notification is posted even when both arguments are null. Iterating over a copy lets a
        // listener remove itself while being notified.
        main.post { listeners.toList().forEach { it() } }
    }

    fun addListener(l: () -> Unit) {
        listeners.add(l)
    }

    fun removeListener(l: () -> Unit) {
        listeners.remove(l)
    }
}
