/*
 * Turns system call-state broadcasts into call reports for numbers dialed through CallManager. The
 * dial is armed first with a 40 s watchdog and an ongoing "dialing" notification that has a
 * hang-up button. An IDLE→OFFHOOK transition disarms the watchdog, and the later OFFHOOK→IDLE
 * reads the system call log after a short delay and hands the result to buildAndLaunchReport. If
 * no OFFHOOK arrives in time, the watchdog hangs up and reports a zero-length call. All call state
 * lives in companion fields shared by every receiver instance, and reportLaunched ensures only one
 * report per armed dial.
 */
package cn.dranorel.caller.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.PendingCallReport
import cn.dranorel.caller.data.model.CallReportRequest
import cn.dranorel.caller.ui.call.CallReportActivity
import cn.dranorel.caller.util.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 监听 PHONE_STATE 广播 + OUTGOING_CALL 广播
 *
 * 状态机：0=IDLE, 1=RINGING, 2=OFFHOOK
 * 正常通话：IDLE→OFFHOOK(接通)→IDLE(挂断)
 * 来电拒接：IDLE→RINGING→IDLE(没接)，不出小组件
 *
 * ★ 拨号 watchdog：
 *   • armDialWatchdog 时铺"拨号中"常驻通知（带挂断按钮）+ 启 40s watchdog
 *   • PHONE_STATE OFFHOOK 来了 → 解除 watchdog
 *   • 40s 内没 OFFHOOK → 主动 hangup + 弹快捷小组件
 */
class PhoneBroadcastReceiver : BroadcastReceiver() {

    /**
     * Dispatches on the intent action: outgoing-call broadcasts record the number and start time,
     * phone-state broadcasts drive the state machine, and the custom HANGUP action comes from the
     * notification button built in showDialActiveNotification.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_NEW_OUTGOING_CALL -> {
                outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) ?: ""
                isOutgoing = true
                // Whole seconds; onCallEnded subtracts this from the current time to estimate
                // ringing time, and it stays 0 if this broadcast never arrives.
                callStartTime = System.currentTimeMillis() / 1000
            }
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                // A phone-state broadcast without a state extra is ignored and lastState is left
                // untouched.
                val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
                // Maps the string extra to the TelephonyManager int constants so transitions can
                // be compared with lastState; any unknown string returns without effect.
                val stateInt = when (state) {
                    TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                    TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                    else -> return
                }
                onCallStateChanged(context, stateInt)
            }
            // 拨号中通知的「挂断」按钮
            "cn.dranorel.caller.action.HANGUP" -> CallManager.hangupCurrentCall(context)
        }
    }

    /**
     * Acts only on four transitions from lastState; others, such as IDLE→RINGING or
     * OFFHOOK→RINGING, just record the new state so a later transition is judged correctly.
     */
    private fun onCallStateChanged(context: Context, state: Int) {
        // Repeated broadcasts for the same state are dropped, so a duplicate IDLE cannot end the
        // call twice.
        if (state == lastState) return

        when {
            // Setting dialStarted here also stops a watchdog runnable that runs later from hanging
            // up, because the runnable checks this flag.
            lastState == TelephonyManager.CALL_STATE_IDLE &&
                    state == TelephonyManager.CALL_STATE_OFFHOOK -> {
                // ★ 接通 = 真正开始拨号 → 解除 watchdog
                connectTime = System.currentTimeMillis() / 1000
                dialStarted = true
                disarmDialWatchdog()   // 取消 watchdog 定时器
            }
            // An answered incoming call only records connectTime; it does not touch the watchdog
            // or dialStarted.
            lastState == TelephonyManager.CALL_STATE_RINGING &&
                    state == TelephonyManager.CALL_STATE_OFFHOOK -> {
                // 来电然后接了
                connectTime = System.currentTimeMillis() / 1000
            }
            // Every OFFHOOK→IDLE, incoming calls included, goes to onCallEnded, which decides from
            // CallManager state whether a report is due.
            lastState == TelephonyManager.CALL_STATE_OFFHOOK &&
                    state == TelephonyManager.CALL_STATE_IDLE -> {
                // 通话结束 → 决定要不要弹快捷小组件
                onCallEnded(context)
            }
            // Local fields are cleared but the watchdog is left armed.
            lastState == TelephonyManager.CALL_STATE_RINGING &&
                    state == TelephonyManager.CALL_STATE_IDLE -> {
                // 来电拒接/错过 → 不弹小组件，只清状态
                resetState()
            }
        }
        // Updated for every accepted state, handled or not.
        lastState = state
    }

    /**
     * Has three early exits (remote dialing, no current number, already reported) before it
     * schedules the asynchronous report.
     */
    private fun onCallEnded(context: Context) {
        // 服务端远程触发（isRemoteDialing=true）→ 这里不上报
        if (CallManager.isRemoteDialing) {
            // The remote-dial path tears everything down here itself, since no report will run to
            // cancel the notification.
            val bgCtx = context.applicationContext
            cancelDialActiveNotification(bgCtx)
            disarmDialWatchdog()
            // 直接清除，不弹快捷小组件
            CallManager.clearCurrent()
            resetState()
            return
        }

        // With no current number from CallManager the call was not one of ours, for example an
        // ordinary incoming call, so nothing is reported.
        val number = CallManager.currentNumber ?: run {
            // 没有挂起的呼叫任务，不上报
            resetState()
            return
        }

        // ★ 原子去重：多次广播只上报一次
        if (reportLaunched) {
            // Example: the watchdog fires at 40 s and reports, then a late OFFHOOK and IDLE
            // arrive; this branch sees reportLaunched and only cleans up.
            resetState()
            disarmDialWatchdog()
            return
        }
        // Set before the coroutine starts, so a second end broadcast during the 1.5 s delay is
        // already deduplicated.
        reportLaunched = true

        // 挂断后 disarm
        disarmDialWatchdog()

        // ★ 异步上报，负责：取 ringing 秒数 → 推断失败原因 → 写库 → 弹快捷小组件
        // ★ 提前缓存字段，避免 resetState 清空后丢失
        val localDialStartTime = callStartTime   // ringing 开始时间戳（秒）
        // Only the application context is kept, because the coroutine outlives this onReceive
        // call.
        val appContext = context.applicationContext
        val bgPhone = number.phone
        // Log rows dated before this dial belong to earlier calls.
        val bgDialStartMs = CallManager.dialStartTime * 1000
        // Safe to clear now that every needed field has been copied into locals above.
        resetState()

        // This coroutine is not tied to any lifecycle; it runs on the IO dispatcher after
        // onReceive has returned.
        CoroutineScope(Dispatchers.IO).launch {
            // ★ 给系统 1.5s 写 CallLog，避免立即读到旧数据
            delay(1500)

            // Only the duration is used; the log timestamp is discarded, and no matching row
            // yields 0.
            val durationFromLog = readCallLogDuration(appContext, bgPhone, bgDialStartMs).first

            // ★ 接通时长：系统 CallLog 读到的 duration（秒）
            //   有时长 → 接通了
            //   没时长 → 未接通
            // Example: callStartTime 1000 and now 1031 give 31 s, which maps to no_answer. The
            // time includes the 1.5 s delay. A start time of 0 (no outgoing broadcast) gives 0,
            // which also maps to no_answer.
            val ringingSecs = if (localDialStartTime > 0) System.currentTimeMillis() / 1000 - localDialStartTime else 0L

            val isConnectedFromLog = durationFromLog > 0
            // A positive log duration means connected and fixes the reason to "none"; otherwise
            // the reason is guessed from elapsed seconds.
            val failReason = if (isConnectedFromLog) "none" else inferFailReason(ringingSecs)

            buildAndLaunchReport(appContext, bgPhone, durationFromLog, failReason)
        }
    }

    /**
     * 从系统通话记录读取最近一条已拨（type=2）通话的时长+时间戳，匹配后11位号码，且不早于 sinceMillis
     * @return Pair<durationSeconds, callDateMillis>，失败返回 0s/0L
     */
    private fun readCallLogDuration(context: Context, rawPhone: String, sinceMillis: Long): Pair<Int, Long> {
        // Keeps only the last 11 digits, so separators and a leading country code are dropped
        // before comparing, for example "+" followed by 13 digits keeps just the final 11.
        val target11 = rawPhone.filter { it.isDigit() }.takeLast(11)
        // A number with no digits skips the query and reports "not found".
        if (target11.isEmpty()) return Pair(0, 0L)
        return try {
            // Queries outgoing calls only, newest first; any failure, including a missing call-log
            // permission, is caught below and treated as "not found".
            val cursor = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE),
                "${CallLog.Calls.TYPE} = ?",
                arrayOf(CallLog.Calls.OUTGOING_TYPE.toString()),
                "${CallLog.Calls.DATE} DESC"
            )
            var result: Pair<Int, Long>? = null
            cursor?.use {
                // 只读最近 5 条记录
                var checked = 0
                // moveToNext runs before the count check, so at most five rows are examined even
                // when more exist.
                while (it.moveToNext() && checked < 5) {
                    checked++
                    val recorded11 = (it.getString(0) ?: "").filter { c -> c.isDigit() }.takeLast(11)
                    // Rows older than sinceMillis are skipped but still count toward the five.
                    // Suffix matching works in both directions, so a target of 12345678901 matches
                    // a stored 5678901.
                    if (it.getLong(2) >= sinceMillis && recorded11.isNotEmpty() &&
                        (recorded11 == target11 || recorded11.endsWith(target11) || target11.endsWith(recorded11))) {
                        // The first match is the newest qualifying row, as rows are sorted by date
                        // descending.
                        result = Pair(it.getInt(1), it.getLong(2))
                        break
                    }
                }
            }
            result ?: Pair(0, 0L)
        } catch (e: Exception) {
            Pair(0, 0L)
        }
    }

    /**
     * Clears only the per-call fields; lastState, dialStarted, reportLaunched and pendingDialPhone
     * are managed elsewhere.
     */
    private fun resetState() {
        callStartTime = 0L
        connectTime = 0L
        ringingStartTime = 0L
        isOutgoing = false
        outgoingNumber = ""
    }

    /**
     * Companion fields hold state across broadcasts, because each broadcast may be delivered to a
     * different receiver instance.
     */
    companion object {
        /**
         * Starts as IDLE for each process, so the first OFFHOOK seen in a new process counts as
         * IDLE→OFFHOOK.
         */
        private var lastState = TelephonyManager.CALL_STATE_IDLE

        // ★ 真正开始响铃标志：拨号 watchdog 与此互斥。
        @Volatile var dialStarted: Boolean = false

        // ★ 原子去重：确保一次拨号只上报一次
        @Volatile var reportLaunched: Boolean = false

        private var callStartTime: Long = 0L
        private var connectTime: Long = 0L
        private var ringingStartTime: Long = 0L
        private var isOutgoing = false
        private var outgoingNumber: String = ""

        // ★ 拨号 watchdog 时长 40s
        private const val DIAL_WATCHDOG_MS = 40_000L

        // ★ 跟踪"当前正在等待 watchdog 判定"的拨号信息
        @Volatile var pendingDialPhone: String? = null
        
        // ★ 拨号中通知的独立通道
        private const val CHANNEL_DIAL_ACTIVE = "dial_active"

        // ★ 安排 watchdog：每次新拨号前 reset
        fun armDialWatchdog(context: Context, phone: String) {
            // Removing any queued runnable first keeps at most one 40 s countdown pending.
            watchdogHandler.removeCallbacks(watchdogRunnable)
            pendingDialPhone = phone
            dialStarted = false
            // Both flags reset so the new dial can be reported once, either by the watchdog or by
            // onCallEnded.
            reportLaunched = false
            watchdogHandler.postDelayed(watchdogRunnable, DIAL_WATCHDOG_MS)
            // ★ 立刻弹出独立通知，让用户看到"拨号中 + 挂断按钮"
            showDialActiveNotification(context, phone)
        }

        /**
         * Bound to the main looper, so the runnable runs on the main thread.
         */
        private val watchdogHandler = Handler(Looper.getMainLooper())
        /**
         * Runs 40 s after armDialWatchdog unless disarmDialWatchdog removed it first.
         */
        private val watchdogRunnable = Runnable {
            if (CallManager.isRemoteDialing) {
                disarmDialWatchdog(); return@Runnable
            }
            // Uses the global App instance because the runnable captures no context.
            val appCtx = App.instance.applicationContext
            val phone = pendingDialPhone ?: return@Runnable
            // Acts only if no OFFHOOK was seen and nothing was reported; setting reportLaunched
            // makes a late OFFHOOK→IDLE skip its own report.
            if (!dialStarted && !reportLaunched) {
                reportLaunched = true
                // ★ 关键：主动挂断服务级电话（不依赖 Activity）
                CallManager.hangupCurrentCall(appCtx)
                // 清掉常驻挂断通知
                cancelDialActiveNotification(appCtx)
                // 弹快捷小组件让用户给反馈
                buildAndLaunchReport(appCtx, phone, 0)
            }
            // Cleared whether or not the runnable acted.
            pendingDialPhone = null
        }

        /**
         * Does not remove the dialing notification; onCallEnded and buildAndLaunchReport cancel
         * that separately.
         */
        fun disarmDialWatchdog() {
            watchdogHandler.removeCallbacks(watchdogRunnable)
            pendingDialPhone = null
        }

        // ★ 独立通道：总是显示挂断按钮
        private fun ensureDialActiveChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only once; later calls find it and do nothing.
            if (nm.getNotificationChannel(CHANNEL_DIAL_ACTIVE) == null) {
                val ch = NotificationChannel(
                    CHANNEL_DIAL_ACTIVE,
                    "拨号中",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "拨号进行中提醒，含挂断操作"
                    // No sound or vibration, matching the low importance.
                    setSound(null, null)
                    enableVibration(false)
                }
                nm.createNotificationChannel(ch)
            }
        }

        private fun showDialActiveNotification(context: Context, phone: String) {
            ensureDialActiveChannel(context)
            // 挂断 PendingIntent → 发 HANGUP 广播
            val hangupIntent = Intent("cn.dranorel.caller.action.HANGUP").apply {
                // Setting the package makes the HANGUP broadcast explicit to this app, where
                // onReceive handles it.
                `package` = context.packageName
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every dial.
            val pi = PendingIntent.getBroadcast(
                context, 0, hangupIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notif = NotificationCompat.Builder(context, CHANNEL_DIAL_ACTIVE)
                .setContentTitle("正在拨打 $phone")
                .setContentText("卡住/打不通可点挂断")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, "挂断", pi)
                .build()
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A fixed id means each new dial replaces the previous notification, and
            // cancelDialActiveNotification removes it by the same id.
            nm.notify(NOTIF_ID_DIAL_ACTIVE, notif)
        }

        internal fun cancelDialActiveNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIF_ID_DIAL_ACTIVE)
        }
        
        // ★ 拨号中通知 id
        const val NOTIF_ID_DIAL_ACTIVE = 3

        /**
         * 根据 ringing 秒数推断失败原因
         * 0秒（watchdog超时 / 无响应）→ 未接
         *  1-3 秒 → 拒绝
         *  4-20 秒 → 拒绝
         * >20 秒  → 未接
         */
        fun inferFailReason(ringingSecs: Long): String = when {
            // The watchdog path and a missing start time both arrive here as 0.
            ringingSecs == 0L -> "no_answer"        // watchdog 超时，对方未响应
            ringingSecs in 1..3 -> "rejected"       // 秒拒
            // Example: 2 s or 15 s both give "rejected", while 31 s falls through to "no_answer",
            // as do negative values.
            ringingSecs in 4..20 -> "rejected"      // 响了一会被拒
            else -> "no_answer"                     // 等满后自然无人接听
        }

        /**
         * 从原生广播构建上报数据并弹出快捷小组件
         * durationSeconds > 0 = 接通（失败原因无意义），= 0 = 未接通（失败原因有意义）
         * suggestedFailReason 由 ringing 时间推断，UI 可以选择默认值
         */
        fun buildAndLaunchReport(appContext: Context, phone: String, durationSeconds: Int, suggestedFailReason: String = "no_answer") {
            // Cancelled first, so both the watchdog and call-end paths remove the dialing
            // notification.
            cancelDialActiveNotification(appContext)
            // CallManager fields are copied synchronously because clearCurrent runs at the end of
            // the coroutine; a null current number falls back to 0 and "".
            val capturedTaskId   = CallManager.currentTaskId
            val capturedNumberId = CallManager.currentNumber?.id ?: 0
            val capturedCustomerId = CallManager.currentNumber?.customerId ?: 0
            val capturedCustomerName = CallManager.currentNumber?.customerName ?: ""
            val capturedCallTime = CallManager.dialStartTime
            val capturedSim = CallManager.currentSimSlot
            val capturedIsAuto = CallManager.isAutoDialing
            val capturedLocalTaskName = CallManager.localTaskName
            val capturedLocalCustomerId = CallManager.localCustomerId
            val capturedLocalTaskId   = CallManager.localTaskId

            CoroutineScope(Dispatchers.IO).launch {
                val duration = durationSeconds
                val connected = duration > 0

                // 接通时间：有时长才有接通时间
                val connTs = if (connected) {
                    // 读 CallLog 拿时间戳
                    val (_, logTs) = readCallLogDurationStatic(appContext, phone)
                    if (logTs > 0) logTs / 1000 else 0L
                } else 0L

                // The row is saved before any upload, so it survives a failed or skipped server
                // report; dial mode is 2 for auto-dialing and 1 otherwise.
                val pendingReport = PendingCallReport(
                    taskId             = capturedTaskId,
                    customerId         = capturedCustomerId,
                    phone              = phone,
                    callTime           = capturedCallTime,
                    connectTime        = connTs,
                    duration           = duration,
                    status             = if (connected) 1 else 0,
                    failReason         = if (connected) "none" else suggestedFailReason,
                    dialMode           = if (capturedIsAuto) 2 else 1,
                    remark             = "",
                    intention          = "",
                    simSlot            = capturedSim,
                    deviceId           = DeviceUtils.getDeviceId(appContext),
                    localTaskName      = capturedLocalTaskName
                )
                App.instance.database.pendingCallDao().insert(pendingReport)

                // ★ 更新 LocalCustomer 狀態（狀態持久化）
                if (capturedLocalTaskName.isNotEmpty() && capturedLocalCustomerId > 0) {
                    App.instance.database.localCustomerDao().markCalled(capturedLocalCustomerId)
                    // ★ 更新本地任務進度統計
                    if (capturedLocalTaskId > 0) {
                        if (!connected) App.instance.database.localTaskDao().incrementCalled(capturedLocalTaskId)
                        if (connected) {
                            App.instance.database.localTaskDao().incrementConnected(capturedLocalTaskId)
                        }
                    }
                }

                // ★ 根据设置决定弹出快捷上报还是直接上报服务端
                val showReportPref = App.instance.prefs.showReportAfterCall
                if (showReportPref) {
                    // 有快捷上报弹窗：主线程弹出，之后不再处理号码状态与 CallManager
                    withContext(Dispatchers.Main) {
                        val activityIntent = Intent(appContext, CallReportActivity::class.java).apply {
                            // NEW_TASK is required because the activity is started from the
                            // application context.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            putExtra("phone",          phone)
                            putExtra("customer_name",  capturedCustomerName)
                            putExtra("customer_id",    capturedCustomerId)
                            putExtra("task_id",        capturedTaskId)
                            putExtra("duration",       duration)
                            putExtra("is_connected",   connected)
                            // The suggested reason is passed even for connected calls, while the
                            // saved row uses "none" in that case.
                            putExtra("fail_reason",    suggestedFailReason)
                            putExtra("call_time",      capturedCallTime)
                            putExtra("connect_time",   connTs)
                            putExtra("sim_slot",       capturedSim)
                            putExtra("local_task_name",  capturedLocalTaskName)
                        }
                        appContext.startActivity(activityIntent)
                    }
                    return@launch
                } else {
                    // ★ 不弹出：直接上报
                    try {
                        val req = CallReportRequest(
                            task_id             = capturedTaskId,
                            customer_id         = capturedCustomerId,
                            phone               = phone,
                            call_time           = capturedCallTime,
                            connect_time        = connTs,
                            duration            = duration,
                            status              = if (connected) 1 else 0,
                            fail_reason         = suggestedFailReason,
                            dial_mode           = if (capturedIsAuto) 2 else 1,
                            sim_slot            = capturedSim,
                            device_id           = DeviceUtils.getDeviceId(appContext),
                            local_task_name     = capturedLocalTaskName
                        )
                        // Any exception here skips markUploaded, so the Room row remains for a
                        // later upload.
                        App.instance.apiClient.service.reportCall(req)
                        // 上报成功 → 在 Room 中标记已上传
                        try { App.instance.database.pendingCallDao().markUploadedByPhone(phone, capturedCallTime) } catch (e: Exception) {}
                    } catch (e: Exception) {
                        // 上报失败 → 保留在 Room
                    }
                }

                // 更新号码状态
                if (capturedNumberId > 0) {
                    // Reached only on the direct-upload path, after the upload succeeds or fails.
                    App.instance.database.taskNumberDao().updateStatus(capturedNumberId, 1)
                }

                // ★ 清理 CallManager 状态
                withContext(Dispatchers.Main) {
                    // Runs on the main thread, like the other CallManager calls in this receiver.
                    CallManager.clearCurrent()
                }
            }
        }

        /**
         * static 版本：同 readCallLogDuration（不限起始时间），返回 Pair<durationSeconds, callDateMillis>，失败返回 0s/0L
         */
        private fun readCallLogDurationStatic(context: Context, rawPhone: String): Pair<Int, Long> {
            // Same matching as readCallLogDuration but without a date bound, so it can return the
            // newest matching row from an earlier call.
            val target11 = rawPhone.filter { it.isDigit() }.takeLast(11)
            if (target11.isEmpty()) return Pair(0, 0L)
            return try {
                val cursor = context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE),
                    "${CallLog.Calls.TYPE} = ?",
                    arrayOf(CallLog.Calls.OUTGOING_TYPE.toString()),
                    "${CallLog.Calls.DATE} DESC"
                )
                var result: Pair<Int, Long>? = null
                cursor?.use {
                    // 只读最近 5 条记录
                    var checked = 0
                    while (it.moveToNext() && checked < 5) {
                        checked++
                        val recorded11 = (it.getString(0) ?: "").filter { c -> c.isDigit() }.takeLast(11)
                        if (recorded11.isNotEmpty() &&
                            (recorded11 == target11 || recorded11.endsWith(target11) || target11.endsWith(recorded11))) {
                            result = Pair(it.getInt(1), it.getLong(2))
                            break
                        }
                    }
                }
                result ?: Pair(0, 0L)
            } catch (e: Exception) {
                Pair(0, 0L)
            }
        }
    }
}
