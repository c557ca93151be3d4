/*
 * Ends ringing incoming calls that are judged to be spam, but only when the app does not hold the
 * call screening role. On a ringing phone-state broadcast, onReceive checks the enable flag and
 * normalizes the number. It skips contacts and records the number in PendingCallStore. It then
 * decides from IdentifyCache or, on a miss, from an API lookup capped at two seconds. shouldBlock
 * applies the exemptions first, then a category-and-threshold rule, then a high-risk fallback.
 * hangUp ends the call, and saveBlockLog writes a log row on a background coroutine.
 */
package cn.dranorel.caller.service

import android.Manifest
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.net.Uri
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.GuardDatabase
import cn.dranorel.caller.data.local.PrefsManager
import cn.dranorel.caller.data.local.entity.BlockLogEntity
import cn.dranorel.caller.data.model.CallerIdentifyData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SpamCallReceiver : BroadcastReceiver() {

    companion object {
        /** 含有这些关键字的标记视为安全号码，绝不拦截 */
        private val SAFE_MARK_KEYWORDS = setOf(
            "快递", "外卖", "物流", "送餐", "快递外卖", "快递物流", "外卖送餐", "物流运输"
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        // 来电响铃时触发（RINGING 状态）
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        if (state != TelephonyManager.EXTRA_STATE_RINGING) return

        // 已持有来电筛选角色时由 CallScreeningService 处理，跳过
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            // Returning here leaves the call wholly to the screening service, so nothing below
            // runs, not even PendingCallStore recording.
            if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) return
        }

        val prefs = PrefsManager(context)
        if (!prefs.spamBlockEnabled) return

        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: return
        // Only a leading "+86" is removed before trimming, so "+86 13800000000" becomes
        // "13800000000". This same string is the key for the contacts lookup, the cache and the
        // API.
        val phone = incomingNumber.removePrefix("+86").trim()
        if (phone.isBlank()) return

        // 白名单：通讯录中的联系人跳过所有拦截检测
        if (isInContacts(context, phone)) {
            return
        }

        // 记录待通话
        PendingCallStore.set(phone)
        Log.d("SCR", "onReceive RINGING phone=$phone")

        // 查询缓存
        val cached = IdentifyCache.get(phone)
        if (cached != null) {
            // A cache hit decides synchronously inside onReceive, so no goAsync is needed on this
            // path.
            if (shouldBlock(cached, prefs)) hangUp(context, phone, cached)
            return
        }

        // 缓存未命中，异步查询 API
        // The broadcast is held open until the lookup ends, so the process is kept alive for it.
        val pending = goAsync()
        // pending.finish in the finally releases the broadcast on every path, including a timeout
        // and exceptions.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // withTimeoutOrNull yields null after 2000 ms. A null response or null data leaves
                // the call ringing and caches nothing, so the next ring queries again.
                val resp = withTimeoutOrNull(2000L) {
                    App.instance.apiClient.service.callerIdentify(phone)
                }
                val data = resp?.data
                if (data != null) {
                    // Only non-null results are cached, and caching happens before the block
                    // decision, so later rings from the same number take the synchronous path
                    // whatever the verdict.
                    IdentifyCache.put(phone, data)
                    if (shouldBlock(data, prefs)) hangUp(context, phone, data)
                }
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }

    private fun shouldBlock(data: CallerIdentifyData, prefs: PrefsManager): Boolean {
        // 无类型或企业认证号码永不拦截
        if (data.type == "none" || data.type == "enterprise") return false

        // 快递、外卖、物流类标记永不拦截
        if (data.mark.isNotBlank() && SAFE_MARK_KEYWORDS.any { data.mark.contains(it) }) return false

        val categories = prefs.spamBlockCategories
        // An empty category set disables this rule. With threshold 5, a mark containing a category
        // blocks at mark_count 5 but not at 4.
        val categoryMatch = categories.isNotEmpty() && data.mark.isNotBlank() &&
            categories.any { data.mark.contains(it) }

        // 分类命中 + 举报次数达到阈值
        if (categoryMatch && data.mark_count >= prefs.spamBlockThreshold) return true

        // 兜底高风险拦截：risk == "high" 且 mark_count >= 3
        return prefs.spamBlockHighRisk &&
            data.risk == "high" && data.mark_count >= 3
    }

    private fun hangUp(context: Context, phone: String, data: CallerIdentifyData) {
        // endCall needs API 28 and ANSWER_PHONE_CALLS. Without either, the call keeps ringing and
        // no log is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val telecomManager = context.getSystemService(TelecomManager::class.java) ?: return
        try {
            @Suppress("DEPRECATION")
            telecomManager.endCall()
            // The log is written only when endCall returns without throwing.
            saveBlockLog(context, data)
        } catch (_: Exception) {}
    }

    /** 检查号码是否在设备通讯录中 */
    private fun isInContacts(context: Context, phone: String): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) return false

        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone)
            )
            val cursor = context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
            // Any matching row counts as a contact; use closes the cursor, and a null cursor gives
            // false.
            cursor?.use { it.count > 0 } ?: false
        } catch (_: Exception) {
            // A missing permission or a failed query treats the number as unknown, so the blocking
            // checks still run.
            false
        }
    }

    private fun saveBlockLog(context: Context, data: CallerIdentifyData) {
        // This scope is not covered by goAsync, so the insert may still be pending after onReceive
        // returns.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = GuardDatabase.getInstance(context)
                // The row stores data.phone from the API result, not the normalized number used
                // for lookup.
                db.blockLogDao().insert(
                    BlockLogEntity(
                        phone = data.phone,
                        mark = data.mark,
                        mark_count = data.mark_count,
                        risk = data.risk,
                        blocked_at = System.currentTimeMillis()
                    )
                )
                // 清理旧记录，最多保留 200 条
                db.blockLogDao().trim(200)
            } catch (_: Exception) {}
        }
    }
}
