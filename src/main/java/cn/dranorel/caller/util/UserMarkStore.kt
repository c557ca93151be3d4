/*
 * Persists user marks per phone number in SharedPreferences as "label|risk|timestamp" and mirrors
 * them into MarkCache with source "user_local". init must run first: until then prefs is null, so
 * the storage calls do nothing, though save and remove still update MarkCache.
 */
package cn.dranorel.caller.util

import android.content.Context
import android.content.SharedPreferences
import cn.dranorel.caller.data.model.BatchMarkInfo

/**
 * 用户本地标记存储
 * 用户手动标记号码后，持久化到本地，30 天后过期
 */
object UserMarkStore {

    private const val PREFS_NAME = "user_marks_v1"
    /**
     * 2,592,000,000 ms exceeds the Int range, hence the Long literal.
     */
    private const val EXPIRE_MS = 30L * 24 * 3600 * 1000  // 30天过期

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // 启动时把 UserMarkStore 里的有效标记灌入 MarkCache（跨应用重启保留用户标记）
        warmUpMarkCache()
    }

    /**
     * 保存用户标记
     */
    fun save(phone: String, label: String, risk: String) {
        // value 格式: label|risk|timestamp（label 可含 |，读取时从末尾取 risk 与 timestamp）
        val value = "$label|$risk|${System.currentTimeMillis()}"
        prefs?.edit()?.putString(phone, value)?.apply()
        // 同步更新内存缓存
        MarkCache.put(phone, BatchMarkInfo(label, 0, risk, "user_local", 2, null))
    }

    /**
     * 获取用户本地标记，无则返回 null
     */
    fun get(phone: String): BatchMarkInfo? {
        val value = prefs?.getString(phone, null) ?: return null
        val parts = value.split("|")
        if (parts.size < 3) return null
        // Parsing from the end lets labels hold "|": "a|b|high|1000" gives label "a|b", risk
        // "high" and timestamp 1000.
        val ts = parts.last().toLongOrNull() ?: return null
        // 过期检查（30天）
        if (System.currentTimeMillis() - ts > EXPIRE_MS) {
            // Expired entries are deleted from storage when they are read.
            prefs?.edit()?.remove(phone)?.apply()
            return null
        }
        return BatchMarkInfo(parts.dropLast(2).joinToString("|"), 0, parts[parts.size - 2], "user_local", 2, null)
    }

    /**
     * 删除某个号码的标记
     */
    fun remove(phone: String) {
        prefs?.edit()?.remove(phone)?.apply()
        MarkCache.remove(phone)
    }

    /**
     * 清空所有本地标记
     */
    fun clear() {
        // 同步清除内存缓存中的用户标记
        prefs?.all?.keys?.forEach { MarkCache.remove(it) }
        // Clearing comes after the key scan, because the keys are needed for the MarkCache
        // removals.
        prefs?.edit()?.clear()?.apply()
    }

    /**
     * 启动时扫描 SharedPreferences，将未过期的标记灌入 MarkCache 内存缓存
     * 过期条目一并清理
     */
    private fun warmUpMarkCache() {
        val all = prefs?.all ?: return
        val now = System.currentTimeMillis()
        val expiredKeys = mutableListOf<String>()
        all.forEach { (phone, value) ->
            val str = value as? String ?: return@forEach
            val parts = str.split("|")
            if (parts.size < 3) return@forEach
            val ts = parts.last().toLongOrNull() ?: return@forEach
            // Expired keys are collected and removed in one edit after the loop instead of during
            // iteration.
            if (now - ts > EXPIRE_MS) {
                expiredKeys.add(phone)
            } else {
                MarkCache.put(phone, BatchMarkInfo(parts.dropLast(2).joinToString("|"), 0, parts[parts.size - 2], "user_local", 2, null))
            }
        }
        if (expiredKeys.isNotEmpty()) {
            // The inner apply is Kotlin's scope function, which runs the removals on the editor;
            // the outer one is Editor.apply, which writes asynchronously.
            prefs?.edit()?.apply { expiredKeys.forEach { remove(it) } }?.apply()
        }
    }
}
