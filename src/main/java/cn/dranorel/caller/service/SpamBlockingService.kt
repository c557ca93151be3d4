/*
 * Screens incoming calls and decides whether to reject each one. The number is taken from the call
 * handle and a leading "+86" is removed. The call is let through if the number is blank, blocking
 * is turned off, or the number is in the user's contacts. Otherwise identify data comes from
 * IdentifyCache, or from a remote lookup that waits at most 2.5 s and then fills the cache.
 * decideAndRespond applies shouldBlock, and each blocked call is written to a block log that is
 * capped at 200 rows.
 */
package cn.dranorel.caller.service

import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.GuardDatabase
import cn.dranorel.caller.data.local.PrefsManager
import cn.dranorel.caller.data.local.entity.BlockLogEntity
import cn.dranorel.caller.data.model.CallerIdentifyData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 智能拦截 - 用户开启后接管来电筛选（CallScreeningService）
 */
class SpamBlockingService : CallScreeningService() {

    @Volatile
    private var pendingDetails: Call.Details? = null

    override fun onScreenCall(callDetails: Call.Details) {
        pendingDetails = callDetails
        // For example, a handle with the part "+8613812345678" gives "13812345678". A null handle
        // or a null part gives null, and the blank check below then lets the call through.
        val phone = callDetails.handle?.schemeSpecificPart?.removePrefix("+86")?.trim()
        if (phone.isNullOrBlank()) {
            allow(callDetails)
            return
        }
        // This is stored before the enabled and contacts checks, so the number is recorded even
        // for calls that pass straight through.
        PendingCallStore.set(phone)
        Log.d("SBS", "onScreenCall phone=$phone")
        val prefs = App.instance.prefs
        if (!prefs.spamBlockEnabled) {
            allow(callDetails)
            return
        }
        if (isInContacts(phone)) {
            allow(callDetails)
            return
        }

        // 先查缓存，命中直接决策
        val cached = IdentifyCache.get(phone)
        if (cached != null) {
            decideAndRespond(callDetails, cached, prefs)
            return
        }

        // 异步查询，最多等 2.5s
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = withTimeoutOrNull(2500) {
                    App.instance.apiClient.service.callerIdentify(phone)
                }
                // A response with no data is treated the same as a timeout.
                val data = resp?.data ?: run { allow(callDetails); return@launch }
                IdentifyCache.put(phone, data)
                decideAndRespond(callDetails, data, prefs)
            } catch (e: Exception) {
                allow(callDetails)
            }
        }
    }

    fun decideAndRespond(
        details: Call.Details,
        data: CallerIdentifyData,
        prefs: PrefsManager
    ) {
        if (shouldBlock(data, prefs)) {
            // Only the mode "silent" leaves the rejected call out of the call log. Every other
            // value keeps it in the log.
            val silent = prefs.spamBlockMode == "silent"
            val response = CallResponse.Builder()
                .setRejectCall(true)
                .setDisallowCall(true)
                .setSkipCallLog(silent)
                .build()
            respondToCall(details, response)
            saveBlockLog(data)
        } else {
            // 未拦截，把号码存到 PendingCallStore
            PendingCallStore.set(data.phone)
            allow(details)
        }
    }

    /**
     * The checks run in order and the first match wins. A mark that contains a safe keyword lets
     * the call through even if it also matches a chosen category. A category match with a count
     * below the threshold still falls through to the high-risk check. For example, a high-risk
     * mark with count 4 and threshold 5 is blocked only when spamBlockHighRisk is on.
     */
    private fun shouldBlock(data: CallerIdentifyData, prefs: PrefsManager): Boolean {
        // 优先级 1：企业与安全标记
        if (data.type == "none" || data.type == "enterprise") return false
        // 安全标记关键词，命中直接放行
        if (data.mark.isNotBlank() && SAFE_MARK_KEYWORDS.any { data.mark.contains(it) }) return false
        // 优先级 2：匹配用户设置的拦截类别
        val selected = prefs.spamBlockCategories
        val matchedCategory = selected.isNotEmpty() && data.mark.isNotBlank() &&
            selected.any { data.mark.contains(it) }
        if (matchedCategory && data.mark_count >= prefs.spamBlockThreshold) return true
        // 优先级 3：高风险兜底
        if (prefs.spamBlockHighRisk && data.risk == "high" && data.mark_count >= 3) return true
        return false
    }

    fun allow(details: Call.Details) {
        respondToCall(details, CallResponse.Builder().build())
    }

    private fun isInContacts(phone: String): Boolean {
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone)
            )
            val cursor = contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
            // A null cursor or an exception, such as a missing permission, counts as not in
            // contacts, so screening goes on to the lookup.
            cursor?.use { it.count > 0 } ?: false
        } catch (e: Exception) { false }
    }

    private fun saveBlockLog(data: CallerIdentifyData) {
        // Trimming runs only after the insert succeeds. A failed trim leaves the new row in place.
        CoroutineScope(Dispatchers.IO).launch {
            // 写入失败则跳过 trim；trim 失败不影响已写入的日志
            val db = try {
                GuardDatabase.getInstance(applicationContext).also {
                    it.blockLogDao().insert(
                        BlockLogEntity(
                            phone = data.phone,
                            mark = data.mark,
                            mark_count = data.mark_count,
                            risk = data.risk,
                            blocked_at = System.currentTimeMillis()
                        )
                    )
                }
            } catch (e: Exception) {
                return@launch
            }
            try {
                db.blockLogDao().trim(200)
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        // 安全标记关键词：标记命中这些词的号码直接放行
        private val SAFE_MARK_KEYWORDS = setOf(
            "快递", "外卖", "物流", "送餐",
            "快递外卖", "快递物流", "外卖送餐", "物流运输"
        )
    }
}
