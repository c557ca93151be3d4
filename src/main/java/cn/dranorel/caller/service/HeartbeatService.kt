/*
 * Runs as a foreground service with two background paths. The first is a heartbeat posted every 30
 * seconds on a main-looper Handler. The second is a coroutine that, when the preferences allow
 * standby, polls the server every 3 seconds for remote dial commands. Both paths hand commands to
 * handleRemoteDial, which places the call through CallManager and reports status 2. It then waits
 * on TelephonyManager call state while checking for a server-side cancel, reads the outgoing
 * duration from CallLog, and reports status 3, or 4 on error. The dialRunning flag, claimed under
 * a lock on the service, lets one remote dial run at a time. DialStatus holds the standby and
 * connected flags that the foreground notification text is built from, and each heartbeat also
 * uploads pending call reports and unsynced local tasks.
 */
package cn.dranorel.caller.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.model.CallReportRequest
import cn.dranorel.caller.data.model.HeartbeatRequest
import cn.dranorel.caller.data.model.RemoteDialCommand
import cn.dranorel.caller.data.model.SyncCustomerItem
import cn.dranorel.caller.data.model.SyncLocalRequest
import cn.dranorel.caller.data.model.SyncTaskItem
import cn.dranorel.caller.ui.main.MainActivity
import cn.dranorel.caller.util.DialStatus
import cn.dranorel.caller.util.SecurityUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 心跳前台服务：每30秒心跳 + 远程拨号待命（HTTP 轮询）
 * 通过通话状态检测判定拨号结果。
 */
class HeartbeatService : LifecycleService() {

    /**
     * Main-looper handler that runs heartbeatRunnable; onDestroy removes the pending post so no
     * heartbeat fires after the service ends.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * 30 000 ms between heartbeat launches.
     */
    private val heartbeatInterval = 30 * 1000L
    /**
     * IO scope shared by heartbeats, the standby poll loop and remote dials; onDestroy cancels it,
     * which ends all of them together.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // 远程拨号：HTTP 短轮询待命
    @Volatile private var dialRunning = false
    /**
     * Null means no poll loop is running; reconcileStandby uses it to decide whether to start or
     * stop, and the loop clears it itself when it exits because standby was switched off.
     */
    @Volatile private var standbyJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // The alert channel is created once, before anything can post to it from
        // showDialAlertNotification.
        createDialAlertChannel()
        // API 29+ 启动前台服务时声明类型：数据同步 + 电话
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The initial notification text comes from whatever DialStatus holds at creation, and
            // is refreshed later through updateForegroundNotification.
            startForeground(
                NOTIF_ID_FOREGROUND, createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            )
        } else {
            // Android 9 及以下：不传 type
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID_FOREGROUND, createNotification())
        }
        // The first heartbeat fires 30 s after creation, not at once; the runnable then reposts
        // itself.
        handler.postDelayed(heartbeatRunnable, heartbeatInterval)
        // Standby is also rechecked on every onStartCommand, so preference changes take effect
        // when the service is started again.
        reconcileStandby()
    }

    /** 根据偏好 + 坐席/登录条件，启停远程拨号待命轮询 */
    private fun reconcileStandby() {
        val prefs = App.instance.prefs
        // 可使用通话，或已绑定坐席（agentId、companyId 均有效）即视为坐席
        val isAgent = prefs.canUseCall || (prefs.agentId > 0 && prefs.companyId > 0)
        // Example: remoteDialStandby true, canUseCall false, agentId 5, companyId 0 and a
        // non-empty token gives isAgent false, so want is false and no poll loop runs.
        val want = prefs.remoteDialStandby && isAgent && prefs.token.isNotEmpty()
        Log.d("Dial", "reconcileStandby: remoteDialStandby=${prefs.remoteDialStandby} canUseCall=${prefs.canUseCall} agentId=${prefs.agentId} isAgent=$isAgent hasToken=${prefs.token.isNotEmpty()} wantStandby=$want")
        // Only a change acts: wanting standby with no job starts one, not wanting it with a job
        // stops it, and every other case does nothing, so repeated start commands never launch a
        // second loop.
        if (want && standbyJob == null) {
            // 开始待命：重置状态 + 更新通知
            DialStatus.update(standby = true, connected = true)
            updateForegroundNotification()
            standbyJob = scope.launch { standbyPollLoop() }
            Log.i("Dial", "远程拨号待命：已启动（HTTP轮询）")
        } else if (!want && standbyJob != null) {
            // Cancelling the job stops the loop at its next suspension point, which can be the
            // poll request, a delay or a running remote dial.
            standbyJob?.cancel()
            standbyJob = null
            // 停止待命：恢复普通通知
            DialStatus.update(standby = false, connected = false)
            updateForegroundNotification()
            cancelDialAlertNotification()
            Log.i("Dial", "远程拨号待命：已停止")
        }
    }

    /** HTTP 短轮询待命：收到拨号指令即拨打 */
    private suspend fun standbyPollLoop() {
        // Each round rechecks only remoteDialStandby; agent and token conditions are rechecked
        // only in reconcileStandby.
        while (true) {
            val prefs = App.instance.prefs
            if (!prefs.remoteDialStandby) {
                // Clearing standbyJob here lets a later reconcileStandby start a fresh loop.
                standbyJob = null
                DialStatus.update(standby = false, connected = false)
                updateForegroundNotification()
                cancelDialAlertNotification()
                return
            }
            try {
                val resp = App.instance.apiClient.service.standbyPoll()
                // A poll that gets through ends a disconnection that failed polls reported.
                if (!DialStatus.connected) {
                    DialStatus.update(connected = true)
                    updateForegroundNotification()
                    cancelDialAlertNotification()
                }
                // Only a successful response with has_command true places a call; its fields are
                // copied one by one into a RemoteDialCommand.
                if (resp.isSuccess && resp.data?.has_command == true) {
                    val data = resp.data!!
                    val cmd = RemoteDialCommand(
                        dial_id = data.dial_id,
                        phone = data.phone,
                        customer_id = data.customer_id,
                        customer_name = data.customer_name,
                        task_id = data.task_id
                    )
                    // handleRemoteDial suspends until the call ends, so no further poll is made
                    // while a dial is in progress.
                    handleRemoteDial(cmd)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a stop from reconcileStandby or onDestroy ends
                // the loop instead of being logged as a poll error.
                throw e
            } catch (e: Exception) {
                Log.d("Dial", "standby poll error: ${e.message}")
                // A failed poll shows standby as disconnected, with the alert, until a poll gets
                // through.
                if (DialStatus.connected) {
                    DialStatus.update(connected = false)
                    updateForegroundNotification()
                    showDialAlertNotification()
                }
            }
            // The 3000 ms wait follows every round, including one that just finished a dial.
            delay(STANDBY_POLL_MS)
        }
    }

    /**
     * 等待通话结束：进入 OFFHOOK 后等回到空闲，再读 CallLog 取时长。
     * 8 秒内未进入 OFFHOOK 时关闭系统对话框后读 CallLog。
     */
    private suspend fun waitCallEnded(phone: String, dialStartMs: Long, maxWaitMs: Long): Int {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return readCallLogDur(phone, dialStartMs)
        var offhook = false; var rang = false
        val enterDeadline = System.currentTimeMillis() + 8000L
        while (System.currentTimeMillis() < enterDeadline) {
            if (!dialRunning) return 0
            val s = tm.callState
            if (s == TelephonyManager.CALL_STATE_OFFHOOK) { offhook = true; break }
            if (s == TelephonyManager.CALL_STATE_RINGING) rang = true
            else if (s == TelephonyManager.CALL_STATE_IDLE && rang) {
                delay(1500); return readCallLogDur(phone, dialStartMs)
            }
            delay(500)
        }
        if (!offhook) {
            try { sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS")) } catch (_: Exception) {}
            delay(1000); return readCallLogDur(phone, dialStartMs)
        }
        val endDeadline = System.currentTimeMillis() + maxWaitMs
        while (System.currentTimeMillis() < endDeadline
            && tm.callState != TelephonyManager.CALL_STATE_IDLE) delay(1500)
        delay(1500)  // 等拨出记录写入
        return readCallLogDur(phone, dialStartMs)
    }

    private fun showDialAlertNotification() {
        // Request code 10 differs from the 0 used by the foreground notification, so the two
        // PendingIntents are kept as separate entries.
        val pi = PendingIntent.getActivity(
            this, 10, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // High priority on a high-importance channel; auto-cancel is off, so the alert stays until
        // a poll succeeds, standby stops or the service is destroyed.
        val notif = NotificationCompat.Builder(this, CHANNEL_DIAL_ALERT)
            .setContentTitle("远程拨号已断线")
            .setContentText("正在重连，请保持APP后台运行")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("远程拨号已断线，正在重连，请保持APP后台运行。如长时间无法重连，请打开APP检查网络状态。"))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID_DIAL_ALERT, notif)
    }

    private fun cancelDialAlertNotification() {
        getSystemService(NotificationManager::class.java).cancel(NOTIF_ID_DIAL_ALERT)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        reconcileStandby()
        // START_STICKY asks the system to recreate the service after it is killed, and each start
        // reruns reconcileStandby.
        return START_STICKY
    }

    override fun onDestroy() {
        // Removing the callback first stops new heartbeats from being launched while the scope is
        // being torn down.
        handler.removeCallbacks(heartbeatRunnable)
        standbyJob?.cancel(); standbyJob = null
        // Ends the heartbeat and remote dial work still running, so none outlives the service.
        scope.cancel()
        cancelDialAlertNotification()
        super.onDestroy()
    }

    /**
     * Called on the main thread by heartbeatRunnable; the login check runs there, and the network
     * work runs in the IO scope.
     */
    private fun sendHeartbeat() {
        val prefs = App.instance.prefs
        if (!prefs.isLoggedIn) {
            Log.d("Heartbeat", "skip: not logged in")
            return
        }
        scope.launch {
            try {
                Log.d("Heartbeat", "sending heartbeat...")
                // Reports "calling" whenever CallManager holds a current number, whether that call
                // is remote or local.
                val callState = if (CallManager.currentNumber != null) "calling" else "idle"
                val risks = SecurityUtils.checkSecurity(App.instance)
                // Risks are joined with commas, or sent as an empty string when there are none;
                // the third field is true only when the list contains "root".
                val req = HeartbeatRequest(
                    callState,
                    if (risks.isNotEmpty()) risks.joinToString(",") else "",
                    risks.contains("root")
                )
                val resp = App.instance.apiClient.service.heartbeat(req)
                if (resp.isSuccess) {
                    // Each successful heartbeat pushes the stored expiry 7 days ahead: 7 × 24 × 60
                    // × 60 × 1000 = 604 800 000 ms after now.
                    App.instance.prefs.tokenExpireTime = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L
                }
                if (resp.isSuccess && resp.data?.remote_dial != null) {
                    // A command delivered here runs inside this heartbeat coroutine, so the syncs
                    // below wait until that call has ended.
                    handleRemoteDial(resp.data.remote_dial)
                }
                // Syncing happens only after the heartbeat request returns; an exception from it
                // skips both syncs until the next heartbeat.
                syncPendingReports()
                Log.d("Heartbeat", "starting syncLocalTasks...")
                syncLocalTasks()
            } catch (e: Exception) {
                Log.e("Heartbeat", "heartbeat error: ${e.message}", e)
                Log.d("Heartbeat", "heartbeat failed: ${e.message}")
            }
        }
    }

    /**
     * 远程拨号执行流程：
     * 1. 当前通话中则忽略
     * 2. 发起拨号 → 上报"接通中"
     * 3. 等通话结束（期间轮询取消状态）→ 读 CallLog 取时长 → 上报"拨打完成"
     * 4. 出错时上报失败
     */
    private suspend fun handleRemoteDial(cmd: RemoteDialCommand) {
        Log.i("Dial", "收到远程拨号: dial_id=${cmd.dial_id} phone=${cmd.phone}")
        // An ignored command is not reported, so the server gets no status for that dial_id. The
        // check and the claim are made together, so a heartbeat and a poll delivering commands at
        // the same time place one call.
        synchronized(this) {
            if (dialRunning || CallManager.currentNumber != null) { Log.w("Dial", "当前通话中，忽略"); return }
            // The claim is made inside the lock, and it is released only in the finally block
            // below.
            dialRunning = true
        }
        val dialId = cmd.dial_id
        val dialStartMs = System.currentTimeMillis()

        // The number id is the negated dial_id, so dial_id 42 gives id -42; the phone string fills
        // both of the first two phone fields.
        val dialNumber = CachedTaskNumber(
            -cmd.dial_id,  // 以负的 dial_id 作临时号码 id
            cmd.task_id,
            cmd.customer_id,
            cmd.phone,
            cmd.phone,
            cmd.customer_name,
            "",
            "",
            "远程拨号",
            0,
            0
        )

        try {
            CallManager.dialRemote(this, dialNumber, cmd.task_id, dialId)

            withContext(Dispatchers.Main) {
                Toast.makeText(this@HeartbeatService, "远程拨号：${cmd.phone}", Toast.LENGTH_SHORT).show()
            }

            // Status 2 is sent once dialing has started; reportDialStatus swallows its own
            // failures, so a failed report does not abort the call.
            reportDialStatus(dialId, 2, "", 0) // 接通中

            // 通话中轮询队列 status，5=取消 → 挂断
            val duration = waitCallEndedWithCancel(cmd.phone, dialStartMs, dialId)
            // dialRunning is false at this point only when waitCallEndedWithCancel saw a cancel,
            // and in that case no completion report or toast is sent.
            if (!dialRunning) return

            // A duration of 37 gives "接通37秒"; a duration of 0, including the case where no CallLog
            // match was found, gives "未接通".
            val resultText = if (duration > 0) "接通${duration}秒" else "未接通"
            reportDialStatus(dialId, 3, resultText, duration) // 拨打完成
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@HeartbeatService,
                    if (duration > 0) "远程拨号结束：接通${duration}秒" else "远程拨号结束：未接通",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Dial", "远程拨号失败: ${e.message}")
            // Status 4 carries the exception message, or "error" when the message is null.
            try { reportDialStatus(dialId, 4, e.message ?: "error", 0) } catch (_: Exception) {}
        } finally {
            // Runs on success, failure and cancellation alike, so the claim is always released and
            // the next command can be accepted.
            dialRunning = false
            CallManager.clearCurrent()
        }
    }

    /** 向后台上报拨号状态：2接通中 3拨打完成 4失败 */
    private suspend fun reportDialStatus(dialId: Int, status: Int, result: String = "", duration: Int = 0) {
        // Errors are logged and dropped with no retry, so the server may miss a status while the
        // dial carries on.
        try {
            App.instance.apiClient.service.remoteDialCallback(
                mapOf("dial_id" to dialId, "status" to status, "result" to result, "duration" to duration)
            )
        } catch (e: Exception) { Log.d("Dial", "上报失败 dial_id=$dialId status=$status: ${e.message}") }
    }

    /** 等通话结束取时长（同 waitCallEnded），期间轮询队列 status，收到 5=取消 → 挂断 */
    private suspend fun waitCallEndedWithCancel(phone: String, dialStartMs: Long, dialId: Int): Int {
        // Without a TelephonyManager, the duration is read from CallLog at once, with no wait and
        // no cancel checks.
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return readCallLogDur(phone, dialStartMs)
        var offhook = false; var rang = false
        // An 8 s window to see OFFHOOK; each round also makes a network call for the cancel check
        // before its 500 ms delay, so a round takes longer than 500 ms.
        val enterDeadline = System.currentTimeMillis() + 8000L
        while (System.currentTimeMillis() < enterDeadline) {
            // A cancel before the call goes off-hook hangs up the placed call and returns 0 with
            // dialRunning cleared, so handleRemoteDial reports no completion for it.
            if (checkCancelled(dialId)) { hangupCurrentCall(); dialRunning = false; return 0 }
            val s = tm.callState
            if (s == TelephonyManager.CALL_STATE_OFFHOOK) { offhook = true; break }
            if (s == TelephonyManager.CALL_STATE_RINGING) rang = true
            else if (s == TelephonyManager.CALL_STATE_IDLE && rang) {
                delay(1500); return readCallLogDur(phone, dialStartMs) // 振铃后回到空闲
            }
            delay(500)
        }
        // Reached when neither OFFHOOK nor ringing-then-idle was seen within the 8 s window.
        if (!offhook) {
            // 未进入 OFFHOOK：关闭系统对话框后读 CallLog
            try { sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS")) } catch (_: Exception) {}
            delay(1000); return readCallLogDur(phone, dialStartMs)
        }
        // The wait is capped at 10 min, which is 600 000 ms; after that the call log is read even
        // if the call is still active.
        val endDeadline = System.currentTimeMillis() + 10 * 60 * 1000L
        while (System.currentTimeMillis() < endDeadline && tm.callState != TelephonyManager.CALL_STATE_IDLE) {
            // The cancel status is checked on each 2 s round while the call is active.
            if (checkCancelled(dialId)) {
                hangupCurrentCall(); dialRunning = false
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@HeartbeatService, "远程拨号已取消", Toast.LENGTH_SHORT).show()
                }
                // The duration is returned after a cancel, but dialRunning is already false, so
                // handleRemoteDial does not report it.
                delay(1000); return readCallLogDur(phone, dialStartMs)
            }
            delay(2000)
        }
        delay(1500)
        return readCallLogDur(phone, dialStartMs)
    }

    /** 查询该 dial_id 的队列 status，5=已取消 */
    private suspend fun checkCancelled(dialId: Int): Boolean {
        return try {
            val r = App.instance.apiClient.service.getDialStatus(dialId)
            // Any failure counts as not cancelled, so a network error lets the call continue.
            r.isSuccess && r.data?.status == 5
        } catch (e: Exception) { false }
    }

    /** 挂断当前通话 */
    private fun hangupCurrentCall() {
        val ok = CallManager.hangupCurrentCall(this)
        Log.i("Dial", if (ok) "已挂断当前通话" else "挂断失败或不支持")
    }

    /** 从系统 CallLog 读该号最近一条拨出记录的时长（秒）。 */
    private fun readCallLogDur(phone: String, dialStartMs: Long): Int {
        // Numbers are compared on their last 11 digits: "+86 139 1234 5678" keeps the digits
        // "8613912345678", which become "13912345678".
        val want = phone.filter { it.isDigit() }.takeLast(11)
        if (want.isEmpty()) return 0
        // Records stamped up to 5 s before dialStartMs still match.
        val since = dialStartMs - 5000
        return try {
            contentResolver.query(
                CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE),
                "${CallLog.Calls.TYPE} = ?", arrayOf(CallLog.Calls.OUTGOING_TYPE.toString()),
                "${CallLog.Calls.DATE} DESC"
            )?.use { cur ->
                // 只查最近 6 条，找与目标号码匹配者；命中则用其 duration，否则 0
                var count = 0
                // moveToNext runs before the count test, so at most 6 rows are examined, taken
                // newest first.
                while (cur.moveToNext() && count++ < 6) {
                    val r = cur.getString(0) ?: ""
                    val d = r.filter { it.isDigit() }.takeLast(11)
                    if (cur.getLong(2) >= since && d.isNotEmpty()
                        && (d == want || d.endsWith(want) || want.endsWith(d))) {
                        // Returns the duration column, in seconds, of the newest matching outgoing
                        // call.
                        return cur.getInt(1)
                    }
                }
                // Returns 0 when no row matches, when the query returns null, or when any
                // exception is thrown, such as a missing call log permission.
                0
            } ?: 0
        } catch (e: Exception) { 0 }
    }

    private suspend fun syncPendingReports() {
        val dao = App.instance.database.pendingCallDao()
        val reports = dao.getUnuploaded()
        if (reports.isEmpty()) return
        try {
            val requests = reports.map { pc ->
                CallReportRequest(
                    task_id = pc.taskId,
                    customer_id = pc.customerId,
                    phone = pc.phone,
                    call_time = pc.callTime,
                    connect_time = pc.connectTime,
                    duration = pc.duration,
                    status = pc.status,
                    fail_reason = pc.failReason,
                    dial_mode = pc.dialMode,
                    intention = pc.intention,
                    remark = pc.remark,
                    sim_slot = pc.simSlot,
                    device_id = pc.deviceId,
                    local_task_name = pc.localTaskName
                )
            }
            // All unuploaded reports go in one batch under "records"; they are marked uploaded by
            // localId only on success, so a failure resends every one of them next heartbeat.
            val resp = App.instance.apiClient.service.batchReport(mapOf("records" to requests))
            if (resp.isSuccess) {
                dao.markUploadedBatch(reports.map { it.localId })
            }
        } catch (e: Exception) { /* retry next heartbeat */ }
    }

    private suspend fun syncLocalTasks() {
        val taskDao = App.instance.database.localTaskDao()
        val customerDao = App.instance.database.localCustomerDao()
        // A task stays in this list until markSynced records its server id.
        val unsynced = taskDao.getUnsynced()
        Log.d("Heartbeat", "syncLocalTasks: unsynced count = ${unsynced.size}")
        if (unsynced.isEmpty()) return
        try {
            val payload = unsynced.map { task ->
                val customers = customerDao.getByTaskId(task.id)
                SyncTaskItem(
                    local_id = task.id,
                    task_name = task.taskName,
                    total = task.totalCount,
                    called = task.calledCount,
                    connected = task.connectedCount,
                    status = task.status,
                    customers = customers.map { c ->
                        SyncCustomerItem(phone = c.phone, name = c.name, status = c.status)
                    }
                )
            }

            val resp = App.instance.apiClient.service.syncLocalTasks(SyncLocalRequest(payload))
            Log.d("Heartbeat", "syncLocalTasks: sending ${payload.size} tasks")
            if (resp.isSuccess && resp.data != null) {
                Log.d("Heartbeat", "syncLocalTasks: synced ${resp.data.count} tasks")
                // Only the tasks the server lists in synced are marked, each with its server id;
                // the others are resent on the next heartbeat.
                resp.data.synced.forEach { s ->
                    taskDao.markSynced(s.local_id, s.server_task_id)
                }
            } else {
                Log.e("Heartbeat", "syncLocalTasks: failed - ${resp.msg}")
            }
        } catch (e: Exception) { Log.e("Heartbeat", "syncLocalTasks error: ${e.message}", e) }
    }

    private fun createDialAlertChannel() {
        // High importance lets the disconnect alert show prominently, unlike the low-priority
        // foreground notification.
        val channel = NotificationChannel(
            CHANNEL_DIAL_ALERT,
            "远程拨号状态提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "远程拨号待命断线时提醒坐席保持后台运行"
            setShowBadge(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = getString(R.string.app_name)
        // Both standby and connected true gives the online text; standby true with connected false
        // gives the reconnecting text; anything else falls back to the plain heartbeat string.
        val text = when {
            DialStatus.standby && DialStatus.connected -> "远程拨号待命中 · 在线"
            DialStatus.standby && !DialStatus.connected -> "远程拨号待命 · 断线重连中…"
            else -> getString(R.string.notification_heartbeat)
        }
        return NotificationCompat.Builder(this, "heartbeat_channel")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /** 刷新前台通知（同步待命状态文案） */
    private fun updateForegroundNotification() {
        // Posting with the foreground id replaces the existing foreground notification's content
        // in place.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_ID_FOREGROUND, createNotification())
    }

    /**
     * sendHeartbeat only launches a coroutine and returns, so the 30 s interval runs from one
     * launch to the next, and a slow heartbeat can overlap the next one.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            sendHeartbeat()
            handler.postDelayed(this, heartbeatInterval)
        }
    }

    companion object {
        /**
         * Separate ids let the alert be posted and cancelled without touching the foreground
         * notification.
         */
        private const val NOTIF_ID_FOREGROUND = 1
        private const val NOTIF_ID_DIAL_ALERT = 2
        private const val CHANNEL_DIAL_ALERT = "dial_alert"
        private const val STANDBY_POLL_MS = 3000L   // 待命轮询间隔 3 秒
    }
}
