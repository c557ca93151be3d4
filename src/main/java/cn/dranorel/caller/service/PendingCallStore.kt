/*
 * Holds the most recent phone number written through set, visible across threads.
 */
package cn.dranorel.caller.service

/**
 * 最近一次来电号码（来电筛选 / 广播写入）
 */
object PendingCallStore {
    @Volatile
    private var phone: String = ""

    fun set(phone: String) {
        this.phone = phone
    }
}
