package cn.dranorel.caller.service

import cn.dranorel.caller.data.model.CallerIdentifyData

/**
 * 来电识别结果缓存
 * TTL 3 小时（与 MarkCache 相同），单例，多线程读写
 */
object IdentifyCache {
    private data class Entry(val data: CallerIdentifyData, val ts: Long)
    private const val TTL_MS = 3 * 60 * 60_000L
    private val map = HashMap<String, Entry>()

    /**
     * 获取缓存识别结果，过期返回 null
     */
    @Synchronized
    fun get(phone: String): CallerIdentifyData? {
        val e = map[phone] ?: return null
        // Same rule as MarkCache: dropped when read after more than TTL_MS.
        if (System.currentTimeMillis() - e.ts > TTL_MS) { map.remove(phone); return null }
        return e.data
    }

    /**
     * 存入缓存
     */
    @Synchronized
    fun put(phone: String, data: CallerIdentifyData) {
        map[phone] = Entry(data, System.currentTimeMillis())
    }
}
