/*
 * Holds mark results per number in one shared map, each with its write time. get hides and deletes
 * entries older than three hours, and nothing else evicts them.
 */
package cn.dranorel.caller.util

import cn.dranorel.caller.data.model.BatchMarkInfo

/**
 * 全局号码标记缓存
 * TTL 3 小时，单例
 */
object MarkCache {
    private data class Entry(val info: BatchMarkInfo, val ts: Long)
    /**
     * 3 × 60 × 60,000 ms = 10,800,000 ms.
     */
    private const val TTL_MS = 3 * 60 * 60_000L
    private val map = HashMap<String, Entry>()

    /**
     * 获取缓存标记，过期返回 null
     */
    fun get(phone: String): BatchMarkInfo? {
        val e = map[phone] ?: return null
        // At exactly the TTL the entry is still returned; it expires only once its age is strictly
        // greater.
        if (System.currentTimeMillis() - e.ts > TTL_MS) { map.remove(phone); return null }
        return e.info
    }

    /**
     * 存入缓存
     */
    fun put(phone: String, info: BatchMarkInfo) {
        map[phone] = Entry(info, System.currentTimeMillis())
    }

    /**
     * 批量存入
     */
    fun putAll(results: Map<String, BatchMarkInfo>) {
        val now = System.currentTimeMillis()
        for ((k, v) in results) map[k] = Entry(v, now)
    }

    fun remove(phone: String) { map.remove(phone) }
    fun clear() { map.clear() }
}
