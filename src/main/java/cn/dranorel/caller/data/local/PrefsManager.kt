/*
 * Keeps the app's local state in two SharedPreferences files: login credentials and device
 * identity go to a store that is encrypted when the encryption library can be set up, and
 * everything else goes to a plain private file. That includes profile, dialing, spam-block,
 * per-task and polling settings. Each property reads its key with a fixed default on every access
 * and writes with apply(), so writes are asynchronous and no value is cached in a field.
 * saveAgentLogin and saveMemberLogin fill many properties from a login response, isLoggedIn checks
 * the stored token against the clock, and clearLogin removes session keys from both files.
 * callTimeEnd and getSimPhone can also write while they are being read.
 */
package cn.dranorel.caller.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cn.dranorel.caller.data.model.LoginData
import cn.dranorel.caller.data.model.MemberLoginData

/**
 * 本地偏好设置
 * - **普通设置** → 明文 SharedPreferences (dranorel_prefs)
 * - **敏感信息** → 加密 EncryptedSharedPreferences (dranorel_secure_prefs)
 *   包含：token, tokenExpireTime, signKey, deviceId
 */
class PrefsManager(context: Context) {

    // ── 普通设置（明文） ──
    private val prefs: SharedPreferences =
        context.getSharedPreferences("dranorel_prefs", Context.MODE_PRIVATE)

    // ── 敏感信息（加密） ──
    private val securePrefs: SharedPreferences = try {
        // If building the master key or the encrypted file throws any Exception, a plain file with
        // a separate name is used instead. The two files never share data, so values saved in one
        // mode are not seen when the app later runs in the other.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names are encrypted deterministically (SIV), so the same name always maps to the
        // same stored entry; values use AES-GCM.
        EncryptedSharedPreferences.create(
            context,
            "dranorel_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // 加密 SP 不可用时 fallback 到明文
        context.getSharedPreferences("dranorel_secure_prefs_fallback", Context.MODE_PRIVATE)
    }

    // ── 登录凭证（加密存储） ──
    var token: String
        get() = securePrefs.getString("token", "") ?: ""
        set(value) = securePrefs.edit().putString("token", value).apply()

    /**
     * Holds epoch milliseconds because both save methods multiply the server value by 1000. The
     * default 0 makes isLoggedIn false.
     */
    var tokenExpireTime: Long
        get() = securePrefs.getLong("token_expire_time", 0L)
        set(value) = securePrefs.edit().putLong("token_expire_time", value).apply()

    // ── 会话类型 ──
    var sessionType: String
        get() = prefs.getString("session_type", "") ?: ""
        set(value) = prefs.edit().putString("session_type", value).apply()

    // ── 坐席信息（非敏感，明文存储） ──
    var agentId: Int
        get() = prefs.getInt("agent_id", 0)
        set(value) = prefs.edit().putInt("agent_id", value).apply()

    var agentUsername: String
        get() = prefs.getString("agent_username", "") ?: ""
        set(value) = prefs.edit().putString("agent_username", value).apply()

    var agentRealName: String
        get() = prefs.getString("agent_real_name", "") ?: ""
        set(value) = prefs.edit().putString("agent_real_name", value).apply()

    /**
     * saveMemberLogin also writes the member's phone here, so after a member login this holds that
     * number.
     */
    var agentPhone: String
        get() = prefs.getString("agent_phone", "") ?: ""
        set(value) = prefs.edit().putString("agent_phone", value).apply()

    // ── 公司信息（非敏感，明文存储） ──
    var companyId: Int
        get() = prefs.getInt("company_id", 0)
        set(value) = prefs.edit().putInt("company_id", value).apply()

    var companyName: String
        get() = prefs.getString("company_name", "") ?: ""
        set(value) = prefs.edit().putString("company_name", value).apply()

    var companyCode: String
        get() = prefs.getString("company_code", "") ?: ""
        set(value) = prefs.edit().putString("company_code", value).apply()

    /**
     * Stored as the text the server sent; nothing in this class parses or compares it.
     */
    var expireDate: String
        get() = prefs.getString("expire_date", "") ?: ""
        set(value) = prefs.edit().putString("expire_date", value).apply()

    // ── 呼叫设置 ──
    var defaultSimSlot: Int
        get() = prefs.getInt("default_sim_slot", 0)
        set(value) = prefs.edit().putInt("default_sim_slot", value).apply()

    /**
     * Defaults to true when never set.
     */
    var autoSwitchSim: Boolean
        get() = prefs.getBoolean("auto_switch_sim", true)
        set(value) = prefs.edit().putBoolean("auto_switch_sim", value).apply()

    // ── 双卡策略 ──
    var simStrategy: String
        get() = prefs.getString("sim_strategy", "smart") ?: "smart"
        set(value) = prefs.edit().putString("sim_strategy", value).apply()

    /** 轮询模式计数器 */
    var roundRobinCounter: Int
        get() = prefs.getInt("round_robin_counter", 0)
        set(value) = prefs.edit().putInt("round_robin_counter", value).apply()

    // ── 拨号模式 ──
    var dialMode: String
        get() = prefs.getString("dial_mode", "manual") ?: "manual"
        set(value) = prefs.edit().putString("dial_mode", value).apply()

    // ── 预览倒计时 ──
    var previewCountdown: Int
        get() = prefs.getInt("preview_countdown", 5)
        set(value) = prefs.edit().putInt("preview_countdown", value).apply()

    // ── 通话方式 ──
    var callChannel: String
        get() = prefs.getString("call_channel", "sim") ?: "sim"
        set(value) = prefs.edit().putString("call_channel", value).apply()

    // ── 拨打间隔 ──
    var dialInterval: Int
        get() = prefs.getInt("dial_interval", 15)
        set(value) = prefs.edit().putInt("dial_interval", value).apply()

    // ── 每日拨号上限 ──
    var maxCallsPerDay: Int
        get() = prefs.getInt("max_calls_per_day", 200)
        set(value) = prefs.edit().putInt("max_calls_per_day", value).apply()

    // ── 允许拨号时间范围（如 "09:00" → "18:00"） ──
    var callTimeStart: String
        get() = prefs.getString("call_time_start", "09:00") ?: "09:00"
        set(value) = prefs.edit().putString("call_time_start", value).apply()

    /**
     * Reading this can change storage. The stored end is compared to callTimeStart as text, which
     * orders correctly for zero-padded HH:mm values.
     */
    var callTimeEnd: String
        get() {
            // 安全保护：如果 end <= start（如都是 09:00），自动修复到 18:00
            val end = prefs.getString("call_time_end", "18:00") ?: "18:00"
            // callTimeStart is read through its own getter, so its "09:00" default applies when no
            // start is stored.
            val start = callTimeStart
            // Example: with start "09:00" and a stored end of "08:30", "08:30" <= "09:00" holds,
            // so "18:00" is written back and returned. An end equal to the start is handled the
            // same way.
            if (end <= start) {
                // 时间范围无效，恢复默认
                prefs.edit().putString("call_time_end", "18:00").apply()
                // The repaired value is stored, so the setting keeps 18:00 afterwards instead of
                // the rejected end time.
                return "18:00"
            }
            // Only an end strictly later than the start is returned as stored.
            return end
        }
        set(value) = prefs.edit().putString("call_time_end", value).apply()

    // ── 功能开关（登录后从 features 同步） ──
    var enableAutoDialFeature: Boolean
        get() = prefs.getBoolean("enable_auto_dial", true)
        set(value) = prefs.edit().putBoolean("enable_auto_dial", value).apply()

    /**
     * This is overwritten on each agent login that carries a features map, and a missing key
     * resets it to false.
     */
    var enableRecording: Boolean
        get() = prefs.getBoolean("enable_recording", false)
        set(value) = prefs.edit().putBoolean("enable_recording", value).apply()

    var phoneHidden: Boolean
        get() = prefs.getBoolean("phone_hidden", false)
        set(value) = prefs.edit().putBoolean("phone_hidden", value).apply()

    var forceFollowUp: Boolean
        get() = prefs.getBoolean("force_follow_up", false)
        set(value) = prefs.edit().putBoolean("force_follow_up", value).apply()

    /**
     * Defaults to true. A features map without a Boolean enable_dual_sim also resets it to true.
     */
    var enableDualSim: Boolean
        get() = prefs.getBoolean("enable_dual_sim", true)
        set(value) = prefs.edit().putBoolean("enable_dual_sim", value).apply()

    // ── 双卡号本地存储 ──
    var sim1Phone: String
        get() = prefs.getString("sim1_phone", "") ?: ""
        set(value) = prefs.edit().putString("sim1_phone", value).apply()

    /**
     * sim1Phone and sim2Phone are the older storage for slots 0 and 1. getSimPhone copies them
     * into the per-slot keys the first time a slot is read.
     */
    var sim2Phone: String
        get() = prefs.getString("sim2_phone", "") ?: ""
        set(value) = prefs.edit().putString("sim2_phone", value).apply()

    /**
     * Returns the number saved for a SIM slot, migrating from the older fixed keys when the
     * per-slot key has never been written.
     */
    fun getSimPhone(slot: Int): String {
        val key = "sim_phone_$slot"
        val saved = prefs.getString(key, null)
        // Any stored value wins, including an empty string written by setSimPhone, so a cleared
        // number is not refilled from the old keys.
        if (saved != null) return saved
        // 旧格式兼容迁移
        val old = when (slot) {
            // Only slots 0 and 1 had old keys; any other slot gets an empty result.
            0 -> sim1Phone
            1 -> sim2Phone
            else -> ""
        }
        // An empty old value is not copied, so the migration is tried again on every read until a
        // number appears or setSimPhone writes the key.
        if (old.isNotEmpty()) prefs.edit().putString(key, old).apply()
        return old
    }

    /**
     * Writes only the per-slot key and leaves sim1Phone and sim2Phone unchanged. getSimPhone reads
     * the new key first, so the old values no longer matter once it exists.
     */
    fun setSimPhone(slot: Int, phone: String) {
        prefs.edit().putString("sim_phone_$slot", phone).apply()
    }

    // ── 短信模板 ──
    var smsTemplate: String
        get() = prefs.getString("sms_template", "") ?: ""
        set(value) = prefs.edit().putString("sms_template", value).apply()

    // ── 签名密钥 ──
    var signKey: String
        get() = securePrefs.getString("sign_key", "") ?: ""
        set(value) = securePrefs.edit().putString("sign_key", value).apply()

    // ── 设备 ID ──
    var deviceId: String
        get() = securePrefs.getString("device_id", "") ?: ""
        set(value) = securePrefs.edit().putString("device_id", value).apply()

    // ── 每卡每日通话计数：key = sim_call_count_{slot}_{年}{月(0 起)}{日} ──
    fun getSimCallCount(slot: Int): Int {
        // Each slot and day gets its own key. A new day starts at 0 because its key is absent, and
        // keys from earlier days are never read again.
        val key = "sim_call_count_${slot}_${todayKey()}"
        return prefs.getInt(key, 0)
    }

    fun incrementSimCallCount(slot: Int) {
        val key = "sim_call_count_${slot}_${todayKey()}"
        // Reads the current count through getSimCallCount and stores that value plus one, e.g. 4
        // becomes 5.
        prefs.edit().putInt(key, getSimCallCount(slot) + 1).apply()
    }

    private fun todayKey(): String {
        val cal = java.util.Calendar.getInstance()
        // MONTH is 0-based and month and day are zero-padded, e.g. 5 March 2024 gives "20240205",
        // so no two dates share a key. The date comes from the default time zone, so the daily
        // count starts over when the local date changes.
        return "%d%02d%02d".format(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH))
    }

    // ── 独立客户信息（非敏感，明文存储） ──
    var memberId: Int
        get() = prefs.getInt("member_id", 0)
        set(value) = prefs.edit().putInt("member_id", value).apply()

    var memberPhone: String
        get() = prefs.getString("member_phone", "") ?: ""
        set(value) = prefs.edit().putString("member_phone", value).apply()

    /** 是否有通话权限 */
    var hasCallPermission: Boolean
        get() = prefs.getBoolean("has_call_permission", false)
        set(value) = prefs.edit().putBoolean("has_call_permission", value).apply()

    /** 是否可使用通话功能 */
    var canUseCall: Boolean
        get() = prefs.getBoolean("can_use_call", false)
        set(value) = prefs.edit().putBoolean("can_use_call", value).apply()

    /** 远程拨号待机状态 */
    var remoteDialStandby: Boolean
        get() = prefs.getBoolean("remote_dial_standby", false)
        set(value) = prefs.edit().putBoolean("remote_dial_standby", value).apply()

    /** 是否已完成保活引导 */
    var dialKeepAliveGuided: Boolean
        get() = prefs.getBoolean("dial_keep_alive_guided", false)
        set(value) = prefs.edit().putBoolean("dial_keep_alive_guided", value).apply()

    /** 剩余次数（默认 -1） */
    var queryRemaining: Int
        get() = prefs.getInt("query_remaining", -1)
        set(value) = prefs.edit().putInt("query_remaining", value).apply()

    /** 保存坐席登录信息 */
    fun saveAgentLogin(data: LoginData) {
        // Overwrites the agent session fields from the login response; sessionType is not touched
        // here.
        token = data.token
        // Multiplying by a Long literal gives a Long in milliseconds, e.g. 1700000000 becomes
        // 1700000000000. That matches System.currentTimeMillis() in isLoggedIn.
        tokenExpireTime = data.expire_time * 1000L
        // A null sign_key is stored as an empty string, the same value the signKey getter returns
        // when nothing is stored.
        signKey = data.sign_key ?: ""
        agentId = data.agent_info.id
        agentUsername = data.agent_info.username
        agentRealName = data.agent_info.real_name ?: ""
        agentPhone = data.agent_info.phone ?: ""
        companyId = data.company_info.id
        companyName = data.company_info.company_name
        companyCode = data.company_info.company_code
        expireDate = data.company_info.expire_date ?: ""
        // canUseCall is forced on for agents, while hasCallPermission keeps whatever it held
        // before.
        canUseCall = true  // 坐席可用

        // 同步功能开关（如果存在）
        data.features?.let { f ->
            enableAutoDialFeature = (f["enable_auto_dial"] as? Boolean) ?: true
            // Each Boolean switch falls back to its default when its key is missing or not a
            // Boolean, so an absent switch resets any earlier value.
            enableRecording = (f["enable_recording"] as? Boolean) ?: false
            phoneHidden = (f["phone_hidden"] as? Boolean) ?: false
            forceFollowUp = (f["force_follow_up"] as? Boolean) ?: false
            // After this switch, the remaining three entries change a setting only when present
            // with the expected type. max_calls_per_day must arrive as a Double: 150.0 becomes
            // 150, and 150.7 is truncated to 150. callTimeEnd is written unchecked here; its
            // getter does the range check.
            enableDualSim = (f["enable_dual_sim"] as? Boolean) ?: true
            (f["max_calls_per_day"] as? Double)?.toInt()?.let { maxCallsPerDay = it }
            (f["call_time_start"] as? String)?.let { callTimeStart = it }
            (f["call_time_end"] as? String)?.let { callTimeEnd = it }
        }
    }

    /** 保存独立客户登录信息 */
    fun saveMemberLogin(data: MemberLoginData) {
        // Member logins store the token and expiry the same way as agent logins, so isLoggedIn
        // works for both kinds of session.
        token = data.token
        tokenExpireTime = data.expire_time * 1000L
        // A null member stores id 0 and empty phones, replacing values left by an earlier login.
        memberId = data.member?.id ?: 0
        memberPhone = data.member?.phone ?: ""
        hasCallPermission = data.has_call_permission
        canUseCall = data.can_use_call
        // member 手机号同时写入 agentPhone
        agentPhone = data.member?.phone ?: ""
        // 公司信息
        data.company?.let { c ->
            companyId = c.company_id
            // Null name and code become empty strings. If company itself is null, none of these
            // fields change, and values from an earlier login stay until clearLogin.
            companyName = c.company_name ?: ""
            companyCode = c.company_code ?: ""
            // agent_id from the company block overwrites agentId, the same field saveAgentLogin
            // fills.
            agentId = c.agent_id
        }
    }

    /** 是否已登录（token 非空且未过期） */
    val isLoggedIn: Boolean get() {
        // Both token and expiry must be set, so with the defaults ("" and 0) this is false. It
        // also turns false once the clock passes the stored expiry, without anything being
        // removed.
        return token.isNotEmpty() && tokenExpireTime > System.currentTimeMillis()
    }

    // ── 防骚扰拦截 ──
    var callGuardEnabled: Boolean
        get() = prefs.getBoolean("call_guard_enabled", false)
        set(value) = prefs.edit().putBoolean("call_guard_enabled", value).apply()

    // ── 骚扰拦截（详细配置） ──
    var spamBlockEnabled: Boolean
        get() = prefs.getBoolean("spam_block_enabled", false)
        set(value) = prefs.edit().putBoolean("spam_block_enabled", value).apply()

    /** 拦截方式，默认 "notify" */
    var spamBlockMode: String
        get() = prefs.getString("spam_block_mode", "notify") ?: "notify"
        set(value) = prefs.edit().putString("spam_block_mode", value).apply()

    /** 评分阈值 */
    var spamBlockThreshold: Int
        get() = prefs.getInt("spam_block_threshold", 30)
        set(value) = prefs.edit().putInt("spam_block_threshold", value).apply()

    /** 是否拦截/通知高风险号码 */
    var spamBlockHighRisk: Boolean
        get() = prefs.getBoolean("spam_block_high_risk", true)
        set(value) = prefs.edit().putBoolean("spam_block_high_risk", value).apply()

    /** 拦截的标签分类列表（默认"诈骗"） */
    var spamBlockCategories: Set<String>
        get() = prefs.getStringSet("spam_block_categories", setOf("诈骗"))
            ?: setOf("诈骗")
        set(value) = prefs.edit().putStringSet("spam_block_categories", value).apply()

    // ── 自定义标记 ──
    var allowCustomMark: Boolean
        get() = prefs.getBoolean("allow_custom_mark", true)
        set(value) = prefs.edit().putBoolean("allow_custom_mark", value).apply()

    // ── 通话后上报弹窗开关 ──
    var showReportAfterCall: Boolean
        get() = prefs.getBoolean("show_report_after_call", true)
        set(value) = prefs.edit().putBoolean("show_report_after_call", value).apply()

    // ── 多任务独立配置（每个 task_id 独立存储，未设置时为 -1） ──

    /** 定时拨号间隔，-1=未设置 */
    fun getTaskDialInterval(taskId: Int): Int = prefs.getInt("task_${taskId}_dial_interval", -1)
    /**
     * Keys embed the task id, e.g. task 7 uses task_7_dial_interval. A task that was never set
     * reads -1, and clearLogin leaves these keys in place.
     */
    fun setTaskDialInterval(taskId: Int, value: Int) = prefs.edit().putInt("task_${taskId}_dial_interval", value).apply()

    /** 拨号卡槽，-1=未设置 */
    fun getTaskSimSlot(taskId: Int): Int = prefs.getInt("task_${taskId}_sim_slot", -1)
    /**
     * Follows the same pattern under task_{id}_sim_slot; a stored -1 reads the same as never set.
     */
    fun setTaskSimSlot(taskId: Int, value: Int) = prefs.edit().putInt("task_${taskId}_sim_slot", value).apply()

    /** anti_block 设置，-1=未设置 */
    fun getTaskAntiBlock(taskId: Int): Int = prefs.getInt("task_${taskId}_anti_block", -1)
    fun setTaskAntiBlock(taskId: Int, value: Int) = prefs.edit().putInt("task_${taskId}_anti_block", value).apply()

    /** 弹窗开关，-1=未设置 */
    fun getTaskShowPopup(taskId: Int): Int = prefs.getInt("task_${taskId}_show_popup", -1)
    fun setTaskShowPopup(taskId: Int, value: Int) = prefs.edit().putInt("task_${taskId}_show_popup", value).apply()

    // ── 远程拨号待执行任务 ──
    var pendingDialClientId: Int
        get() = prefs.getInt("pending_dial_client_id", 0)
        set(value) = prefs.edit().putInt("pending_dial_client_id", value).apply()

    /**
     * Together with pendingDialClientId, an empty phone and id 0 are the defaults when nothing is
     * pending; clearLogin resets neither.
     */
    var pendingDialPhone: String
        get() = prefs.getString("pending_dial_phone", "") ?: ""
        set(value) = prefs.edit().putString("pending_dial_phone", value).apply()

    // ── 客服消息轮询 ──
    /** 上次轮询时间戳 */
    var kefuLastPollTime: Long
        get() = prefs.getLong("kefu_last_poll_time", 0L)
        set(value) = prefs.edit().putLong("kefu_last_poll_time", value).apply()

    /** 上次已读时间 */
    var kefuLastReadTime: Long
        get() = prefs.getLong("kefu_last_read_time", 0L)
        set(value) = prefs.edit().putLong("kefu_last_read_time", value).apply()

    /** 未读消息数 */
    var kefuUnreadCount: Int
        get() = prefs.getInt("kefu_unread_count", 0)
        set(value) = prefs.edit().putInt("kefu_unread_count", value).apply()

    // ── 版本兼容提示是否已显示 ──
    var versionCompatWarningShown: Boolean
        get() = prefs.getBoolean("version_compat_warning_shown", false)
        set(value) = prefs.edit().putBoolean("version_compat_warning_shown", value).apply()

    /** 清除登录信息（包括敏感凭证） */
    fun clearLogin() {
        // Removes the session credentials from the secure store but keeps device_id, so the same
        // device identity survives logout.
        securePrefs.edit().remove("token").remove("token_expire_time").remove("sign_key").apply()
        // Only session, profile and message-polling keys are removed from the plain file. Dialing
        // settings, feature switches, canUseCall, SIM numbers, call counts and per-task values
        // stay as they were.
        prefs.edit()
            .remove("session_type")
            .remove("agent_id")
            .remove("agent_username")
            .remove("agent_real_name")
            .remove("agent_phone")
            .remove("company_id")
            .remove("company_name")
            .remove("company_code")
            .remove("expire_date")
            .remove("member_id")
            .remove("member_phone")
            .remove("has_call_permission")
            .remove("query_remaining")
            .remove("kefu_unread_count")
            .remove("kefu_last_read_time")
            .remove("kefu_last_poll_time")
            .apply()
    }
}
