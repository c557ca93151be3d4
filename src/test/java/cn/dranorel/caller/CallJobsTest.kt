/*
 * Covers calling against a fake server: dialling through CallManager with its time window and SIM
 * choice, the after-call path from phone state and the call log to CallReportActivity or straight
 * to the server, the report screen, HeartbeatService's token, upload and sync work, and remote
 * dial standby. Three helpers replace system parts: CountingTelecom counts endCall, OnePartSms
 * keeps each SMS in one part, and CallLogRows serves call-log rows that a test appends.
 * CallManager's auto-dial and current-call state and the call-log rows are static and outlive a
 * test, so the @Before method resets them. App work that hops threads is awaited by polling with
 * waitUntil rather than by a single looper idle.
 */
package cn.dranorel.caller

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.local.entity.LocalCustomer
import cn.dranorel.caller.data.local.entity.LocalTask
import cn.dranorel.caller.data.local.entity.PendingCallReport
import cn.dranorel.caller.service.CallManager
import cn.dranorel.caller.service.FloatWindowManager
import cn.dranorel.caller.service.HeartbeatService
import cn.dranorel.caller.service.PhoneBroadcastReceiver
import cn.dranorel.caller.ui.call.CallReportActivity
import cn.dranorel.caller.ui.main.MainActivity
import com.google.gson.JsonObject
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/** The phone's hang-up, counted (Robolectric's own endCall does nothing to see). */
@Implements(TelecomManager::class)
class CountingTelecom : ShadowTelecomManager() {
    /**
     * Volatile because endCall is reached from app threads. It is never reset, so tests compare it
     * before and after.
     */
    companion object { @Volatile var ended = 0 }
    @Implementation
    override fun endCall(): Boolean { ended++; return true }
}

/**
 * The phone's SMS: Robolectric's SMS manager has no SMS service behind divideMessage, so one part per text.
 * Set for all tests in robolectric.properties: SmsManager's default instance is made once, by whichever test comes first.
 */
@Implements(SmsManager::class)
class OnePartSms : ShadowSmsManager() {
    /**
     * Returning the text whole gives a single part, so a sent message's parts equal the one-item
     * list the follow-up test checks.
     */
    @Implementation
    protected fun divideMessage(text: String): ArrayList<String> = arrayListOf(text)
}

/** The phone's call log: outgoing rows a test adds, newest first. */
class CallLogRows : ContentProvider() {
    /**
     * Synchronised because tests append while queries run on app threads; cleared before each
     * test. Each row holds the number, duration and date, in the cursor's column order.
     */
    companion object { val rows: MutableList<Array<Any>> = java.util.Collections.synchronizedList(mutableListOf()) }
    override fun onCreate() = true
    /**
     * Ignores the projection, selection and sort and always returns every row, newest date first,
     * so a caller that takes the first match gets the latest call. toList copies under the list's
     * lock, and the date must be a Long or the cast fails.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE)).apply { rows.toList().sortedByDescending { it[2] as Long }.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    /**
     * Read-only: writes change nothing and report no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** Issue 7, jobs 3 to 7: dialling, the after-call path, the call report, the heartbeat and remote dial standby. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CountingTelecom::class])
@OptIn(DelicateCoroutinesApi::class)
class CallJobsTest : AppTest() {

    /**
     * Runs before each test. It grants the calling permissions and opens the call window to the
     * whole day so the clock never blocks a dial.
     */
    @Before
    fun agent() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS)
        ShadowSettings.setCanDrawOverlays(true)
        app.prefs.callTimeStart = "00:00"; app.prefs.callTimeEnd = "23:59"
        CallLogRows.rows.clear()
        // Registers CallLogRows under the call-log authority so the app's CallLog queries reach
        // it.
        Robolectric.setupContentProvider(CallLogRows::class.java, CallLog.AUTHORITY)
        CallManager.isAutoDialing = false; CallManager.autoDialTrigger = null
        CallManager.clearCurrent()
    }

    /**
     * The phone is passed for two fields, the location is fixed, and the other fields are zero or
     * empty.
     */
    private fun number(id: Int, taskId: Int, phone: String, name: String = "") = CachedTaskNumber(id, taskId, 0, phone, phone, name, "", "浙江绍兴", "", 0)

    /** Runs app work that switches to the main thread itself, idling the main looper until it ends. */
    private fun run(block: suspend () -> Unit) {
        // Runs on IO rather than in runBlocking, so the test thread stays free to idle the main
        // looper while the block waits on it; the assert fails if the block does not end within
        // waitUntil's limit.
        val job = GlobalScope.launch(Dispatchers.IO) { block() }
        assertTrue(waitUntil { job.isCompleted })
    }

    private fun nextCall(): Intent? {
        // Drains started intents up to the next call; anything before it, such as a screen, is
        // consumed and lost.
        while (true) { val i = nextStarted() ?: return null; if (i.action == Intent.ACTION_CALL) return i }
    }

    private fun nextScreen(cls: Class<*>): Intent? {
        // The same draining, but it stops at the first intent for the given activity class.
        while (true) { val i = nextStarted() ?: return null; if (i.component?.className == cls.name) return i }
    }

    private fun phoneState(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        // The condition never holds, so waitUntil(1) simply waits out its full time and lets
        // receivers and their background work finish.
        waitUntil(1) { false }
    }

    /**
     * Registers n call-capable phone accounts named sim0, sim1 and so on, each marked enabled
     * through reflection before registering; the handles come back in slot order for comparing
     * with the dial intent's extra.
     */
    private fun simCards(n: Int): List<PhoneAccountHandle> {
        val tm = app.getSystemService(TelecomManager::class.java)
        return (0 until n).map { PhoneAccountHandle(ComponentName(app, MainActivity::class.java), "sim$it") }.onEach { h ->
            val b = PhoneAccount.builder(h, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
            PhoneAccount.Builder::class.java.getMethod("setIsEnabled", Boolean::class.javaPrimitiveType).invoke(b, true)
            tm.registerPhoneAccount(b.build())
        }
    }

    /**
     * Deep copies are taken under the server lock, so the assertions read a stable snapshot.
     */
    private fun callsOnServer(phone: String) = synchronized(server.state) { server.state.calls.filter { it.get("phone").asString == phone }.map { it.deepCopy() } }

    @Test
    fun dialChecksTheWindowPicksTheSimAndItsNotificationAndWatchdogEndTheCall() {
        val sims = simCards(2)
        val n = number(3012, 202, "15168398450")
        runBlocking { app.database.taskNumberDao().insertAll(listOf(n)) }
        fun dialOn(strategy: String): Any? {
            app.prefs.simStrategy = strategy
            run { CallManager.dial(app, n, 202) }
            // The chosen SIM travels as the telecom account-handle extra on the ACTION_CALL
            // intent; the result is null if nothing was dialled.
            return nextCall()?.getParcelableExtra<PhoneAccountHandle>("android.telecom.extra.PHONE_ACCOUNT_HANDLE")
        }
        // Outside the call window nothing is dialled.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Picks the half of the day away from now, so the current hour is always outside it: at 09
        // the window is 13:00 to 23:00, and at 15 it is 01:00 to 11:00.
        app.prefs.callTimeStart = if (hour < 12) "13:00" else "01:00"; app.prefs.callTimeEnd = if (hour < 12) "23:00" else "11:00"
        run { CallManager.dial(app, n, 202) }
        assertNull(nextCall())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前时间不在允许拨号时段"))
        app.prefs.callTimeStart = "00:00"; app.prefs.callTimeEnd = "23:59"
        // A remote dial on the SIP channel is the current call's channel.
        app.prefs.callChannel = "sip"
        // With the sip pref, dialRemote sets currentChannel to sip; the pref then goes back to sim
        // for the SIM checks.
        run { CallManager.dialRemote(app, n, 202, 1) }
        assertEquals("sip", CallManager.currentChannel)
        app.prefs.callChannel = "sim"

        // fixed_1 picks the second account (index 1), and the dial sets the stored number's status
        // to 1.
        assertEquals(sims[1], dialOn("fixed_1"))
        assertEquals(1, runBlocking { app.database.taskNumberDao().getAllByTaskId(202) }.single().status)
        // With the counter reset to 0, round robin picks card 0 and then card 1.
        app.prefs.roundRobinCounter = 0
        assertEquals(sims[0], dialOn("round_robin"))
        assertEquals(sims[1], dialOn("round_robin"))
        // Smart: the default card unless it is within 5 calls of the daily cap (card 1 has 1 call today, card 2 has 2).
        app.prefs.defaultSimSlot = 0
        app.prefs.maxCallsPerDay = 300
        assertEquals(sims[0], dialOn("smart"))
        // After the smart dial above, card 1 has 2 calls, which is 5 short of a cap of 7, so smart
        // leaves it for card 2.
        app.prefs.maxCallsPerDay = 7
        assertEquals(sims[1], dialOn("smart"))

        // The dial notification's 挂断 ends the call.
        val notif = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(PhoneBroadcastReceiver.NOTIF_ID_DIAL_ACTIVE)
        assertEquals("正在拨打 15168398450", notif.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("挂断", notif.actions[0].title)
        val before = CountingTelecom.ended
        // Sending the action's PendingIntent ends the call, which shows up as one more endCall on
        // CountingTelecom.
        notif.actions[0].actionIntent.send()
        assertTrue(waitUntil { CountingTelecom.ended == before + 1 })

        // No OFFHOOK within 40 s: the watchdog hangs up and opens the report as not answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
        val report = waitFor { nextScreen(CallReportActivity::class.java) }
        assertEquals(before + 2, CountingTelecom.ended)
        assertEquals("15168398450", report.getStringExtra("phone"))
        assertFalse(report.getBooleanExtra("is_connected", true))
        assertEquals("no_answer", report.getStringExtra("fail_reason"))
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(PhoneBroadcastReceiver.NOTIF_ID_DIAL_ACTIVE))
    }

    /**
     * Polls until the block returns non-null and keeps that value; fails the test if it never
     * does.
     */
    private fun <T> waitFor(block: () -> T?): T {
        var v: T? = null
        assertTrue(waitUntil { v = block(); v != null })
        return v!!
    }

    @Test
    fun afterTheCallTheLogDurationGoesToThePopupOrStraightToTheServer() {
        // Popup on: OFFHOOK then IDLE, the call log says 65 s; a pending report is stored and the report screen opens as connected.
        val n = number(3013, 202, "18958102274")
        run { CallManager.dial(app, n, 202) }
        nextCall()
        // A 65 s row for this number, dated now, so it is the newest match when the call goes
        // idle.
        CallLogRows.rows += arrayOf<Any>("18958102274", 65, System.currentTimeMillis())
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        val report = waitFor { nextScreen(CallReportActivity::class.java) }
        assertEquals(65, report.getIntExtra("duration", 0))
        assertTrue(report.getBooleanExtra("is_connected", false))
        val stored = runBlocking { app.database.pendingCallDao().getUnuploaded() }.single { it.phone == "18958102274" }
        // Stored as task 202, 65 s, status 1 (connected), and not yet uploaded.
        assertEquals(listOf(202, 65, 1), listOf(stored.taskId, stored.duration, stored.status))
        // The server refuses the report: the screen says so, and the stored report waits to be uploaded.
        server.refuseNext("appcall/report")
        val refused = launch<CallReportActivity>(report)
        refused.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitUntil { refused.isFinishing })
        assertEquals("上报失败：测试失败，已保存本地，稍后自动上传", ShadowToast.getTextOfLatestToast())

        // Popup off, a local task's customer: no log row of this call (only an older connected one), so not connected;
        // reported at once, the local counters move on.
        app.prefs.showReportAfterCall = false
        // This row is dated one hour (3,600,000 ms) before now, earlier than the dial, so the call
        // is expected to report status 0 despite the row.
        CallLogRows.rows += arrayOf<Any>("13706519932", 80, System.currentTimeMillis() - 3_600_000)
        val taskId = runBlocking { app.database.localTaskDao().insert(LocalTask(taskName = "门店老会员", totalCount = 1)).toInt() }
        val custId = runBlocking { app.database.localCustomerDao().insert(LocalCustomer(localTaskId = taskId, phone = "13706519932", name = "孙丽")).toInt() }
        val customer = runBlocking { app.database.localCustomerDao().getByTaskId(taskId) }.single()
        // dialLocal dials a local customer; with the popup off, IDLE sends the report straight to
        // the server.
        run { CallManager.dialLocal(app, customer, taskId, "门店老会员") }
        nextCall()
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        val sent = waitFor { callsOnServer("13706519932").singleOrNull() }
        assertEquals(listOf("0", "门店老会员"), listOf(sent.get("status").asString, sent.get("local_task_name").asString))
        // currentNumber clears once the after-call work is done, so the counters below are read
        // after it.
        assertTrue(waitUntil { CallManager.currentNumber == null })
        assertEquals(1, runBlocking { app.database.localTaskDao().getById(taskId) }!!.calledCount)
        assertEquals(1, runBlocking { app.database.localCustomerDao().getByTaskId(taskId) }.single { it.id == custId }.status)
        assertTrue(runBlocking { app.database.pendingCallDao().getUnuploaded() }.none { it.phone == "13706519932" })
    }

    @Test
    fun callReportSubmitsAndSavesTheCustomer() {
        // The float window shows the number during a call from the task screen; the report screen dismisses it.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // A snapshot of the existing windows, so the float window is the single new one.
        val shown = wm.views.toList()
        FloatWindowManager.show(app, number(3011, 202, "13777450926", "刘芳"))
        val float = (wm.views - shown.toSet()).single()
        // Its white texts read on its background (contrast of at least 4.5 : 1).
        val bg = ((float as android.view.ViewGroup).getChildAt(0).background as android.graphics.drawable.GradientDrawable).color!!.defaultColor
        val fg = float.findViewById<TextView>(R.id.tvPhone).currentTextColor
        // WCAG contrast: each colour's relative luminance plus 0.05, with the lighter value
        // divided by the darker one, must reach 4.5.
        val lum = listOf(bg, fg).map { android.graphics.Color.luminance(it) + 0.05f }.sorted()
        assertTrue(lum[1] / lum[0] >= 4.5f)
        // A pending row for this number exists before the submit; a successful submit must remove
        // it.
        runBlocking { app.database.pendingCallDao().insert(PendingCallReport(taskId = 202, customerId = 0, phone = "17301239876", callTime = 1_765_000_000,
            connectTime = 0, duration = 0, status = 0, failReason = "rejected", dialMode = 2, intention = "", remark = "", simSlot = 0, deviceId = "d")) }
        var goesOn = false
        // Hooked so the test can see that submitting resumes auto dialling.
        CallManager.autoDialTrigger = { goesOn = true }
        val screen: CallReportActivity = launch(Intent(app, CallReportActivity::class.java).putExtra("phone", "17301239876").putExtra("task_id", 202)
            .putExtra("is_connected", false).putExtra("fail_reason", "rejected").putExtra("call_time", 1_765_000_000L))
        assertFalse(float in wm.views)
        screenshot(screen, "call-report")
        // Marking the number empty replaces the rejected reason the intent carried; the report
        // sent shows fail_reason empty and dial_mode 1.
        screen.findViewById<View>(R.id.btnEmpty).performClick()
        screen.findViewById<View>(R.id.btnIntentionB).performClick()
        screen.findViewById<TextView>(R.id.etCustomerName).text = "吴先生"
        screen.findViewById<TextView>(R.id.etRemark).text = "号码停机，换号再联系"
        // With save-as-customer on, the submit also creates a server customer with the typed name;
        // that customer arrives later, hence the wait.
        screen.findViewById<SwitchCompat>(R.id.switchSaveAsCustomer).performClick()
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitUntil { screen.isFinishing })
        val sent = callsOnServer("17301239876").single()
        assertEquals(listOf("0", "empty", "B", "号码停机，换号再联系", "1"),
            listOf("status", "fail_reason", "intention", "remark", "dial_mode").map { sent.get(it).asString })
        assertTrue(goesOn)
        assertTrue(runBlocking { app.database.pendingCallDao().getUnuploaded() }.none { it.phone == "17301239876" })
        assertTrue(waitUntil { synchronized(server.state) { server.state.customers.any { it.get("phone").asString == "17301239876" && it.get("name").asString == "吴先生" } } })
    }

    @Test
    fun callReportFromTheClientListAddsAFollowUp() {
        // A pending dial from the client list for client 402; the prefs id clears only once the
        // follow-up succeeds.
        app.prefs.pendingDialClientId = 402; app.prefs.pendingDialPhone = "13806512748"
        app.prefs.smsTemplate = "您好，样板间周末开放，欢迎来看"
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val call = Intent(app, CallReportActivity::class.java).putExtra("phone", "13806512748").putExtra("customer_name", "周婷")
            .putExtra("duration", 120).putExtra("is_connected", true).putExtra("call_time", System.currentTimeMillis() / 1000)
        // A follow-up that fails is told, and the client's next report sends one again.
        server.breakNext("appclient/add_follow")
        val failed: CallReportActivity = launch(call)
        failed.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitUntil { failed.isFinishing })
        assertEquals("跟进记录保存失败" to 402, ShadowToast.getTextOfLatestToast() to app.prefs.pendingDialClientId)
        val screen: CallReportActivity = launch(call)
        // The next-visit row is shown for a call from the client list.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutNextVisit).visibility)
        screen.findViewById<View>(R.id.btnSendSms).performClick()
        // OnePartSms makes the template go out as one multipart send with a single part.
        Shadow.extract<ShadowSmsManager>(SmsManager.getDefault()).lastSentMultipartTextMessageParams.let {
            assertEquals("13806512748" to listOf(app.prefs.smsTemplate), it.destinationAddress to it.parts)
        }
        // Index 3 is expected to set next_follow_time more than 6 days (6 × 86,400 s) after now.
        screen.findViewById<Spinner>(R.id.spinnerNextVisit).setSelection(3)
        screen.findViewById<View>(R.id.btnIntentionA).performClick()
        screen.findViewById<TextView>(R.id.etRemark).text = "约周末看样板间"
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitUntil { screen.isFinishing })
        val follow: JsonObject = synchronized(server.state) { server.state.follows.last { it.has("client_id") && it.get("client_id").asInt == 402 }.deepCopy() }
        assertEquals("约周末看样板间", follow.get("content").asString)
        val client = synchronized(server.state) { server.state.clients.first { it.get("id").asInt == 402 }.deepCopy() }
        assertTrue(client.get("next_follow_time").asLong > System.currentTimeMillis() / 1000 + 6 * 86400)
        assertEquals(0, app.prefs.pendingDialClientId)
    }

    @Test
    fun heartbeatPushesTheTokenOnUploadsPendingReportsAndSyncsLocalTasks() {
        // The token is valid for one more hour; afterwards it must reach past 6 days from now, so
        // the heartbeat must have renewed it.
        app.prefs.tokenExpireTime = System.currentTimeMillis() + 3_600_000
        runBlocking {
            app.database.pendingCallDao().insert(PendingCallReport(taskId = 0, customerId = 0, phone = "13305714420", callTime = 1_765_000_100,
                connectTime = 1_765_000_105, duration = 48, status = 1, failReason = "none", dialMode = 1, intention = "C", remark = "离线补报", simSlot = 0, deviceId = "d"))
            val t = app.database.localTaskDao().insert(LocalTask(taskName = "展会名片回访", totalCount = 1)).toInt()
            app.database.localCustomerDao().insert(LocalCustomer(localTaskId = t, phone = "13588006611", name = "钱程"))
        }
        val service = Robolectric.buildService(HeartbeatService::class.java).create()
        // 30 s of looper time lets the heartbeat run its work: renew the token, upload the pending
        // report and sync the unsynced local task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(waitUntil { runBlocking { app.database.localTaskDao().getUnsynced() }.none { it.taskName == "展会名片回访" } })
        assertTrue(app.prefs.tokenExpireTime > System.currentTimeMillis() + 6 * 86_400_000L)
        assertEquals("离线补报", waitFor { callsOnServer("13305714420").singleOrNull() }.get("remark").asString)
        assertTrue(runBlocking { app.database.pendingCallDao().getUnuploaded() }.none { it.phone == "13305714420" })
        // The synced local task receives a server id, and the server holds a task with that id and
        // the customer's number.
        val serverId = runBlocking { app.database.localTaskDao().getAll() }.single { it.taskName == "展会名片回访" }.serverTaskId
        synchronized(server.state) {
            assertEquals("展会名片回访", server.state.tasks.single { it.get("id").asInt == serverId }.get("task_name").asString)
            assertTrue(server.state.numbers.any { it.get("task_id").asInt == serverId && it.get("phone").asString == "13588006611" })
        }
        // A remote dial from the heartbeat, still running when the service is destroyed, ends with it.
        server.queueDialCommand("13588006611")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { nextCall() }
        service.destroy()
        assertTrue(waitUntil(3) { CallManager.currentNumber == null })
    }

    @Test
    fun remoteDialStandbyDialsReportsTheDurationAndHangsUpWhenCancelled() {
        val main: MainActivity = launch(Intent(app, MainActivity::class.java))
        val status = waitFor { main.findViewById<TextView>(R.id.tv_standby_status) }
        main.findViewById<View>(R.id.switch_remote_standby).performClick()
        assertTrue(app.prefs.remoteDialStandby)
        var start: Intent? = null
        // Drains the started services and keeps the last one, which must be the heartbeat start
        // that the switch sent.
        while (true) { val i = shadowOf(app).nextStartedService ?: break; start = i }
        assertEquals(HeartbeatService::class.java.name, start!!.component!!.className)
        // Started with the switch's own intent, so the service sees the same extras.
        val service = Robolectric.buildService(HeartbeatService::class.java, start).create().startCommand(0, 1)
        assertTrue(waitUntil { status.text.contains("在线") })
        screenshot(main, "home-standby")
        val tel = shadowOf(app.getSystemService(TelephonyManager::class.java))
        try {
            // A command: the app dials, says 2 (dialling), and after the call says 3 with the log's duration.
            val id = server.queueDialCommand("13806512748", 402, "周婷")
            // The queued number comes back as the scheme-specific part of the ACTION_CALL URI.
            assertEquals("13806512748", waitFor { nextCall() }.data!!.schemeSpecificPart)
            // Here the call-state changes on the shadow telephony manager, not by broadcast; the
            // 42 s log row is added during the call, and the wait lets the app see OFFHOOK before
            // IDLE.
            tel.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
            CallLogRows.rows += arrayOf<Any>("13806512748", 42, System.currentTimeMillis())
            waitUntil(3) { false }
            tel.setCallState(TelephonyManager.CALL_STATE_IDLE)
            // toList copies the callbacks, since the server appends them from its own thread.
            val done = waitFor { server.dialCallbacks.toList().firstOrNull { it.get("dial_id").asInt == id && it.get("status").asInt == 3 } }
            assertEquals(42, done.get("duration").asInt)

            // A cancelled command (status 5) during the call: the app hangs up and reports no completion.
            val before = CountingTelecom.ended
            val id2 = server.queueDialCommand("13957120481", 101, "陈建国")
            waitFor { nextCall() }
            tel.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
            assertTrue(waitUntil { server.dialCallbacks.toList().any { it.get("dial_id").asInt == id2 && it.get("status").asInt == 2 } })
            waitUntil(3) { false }
            // The cancel is sent only after status 2 is seen. The app then ends the call, and no
            // status 3 follows the later IDLE.
            server.cancelDialCommand(id2)
            assertTrue(waitUntil { CountingTelecom.ended == before + 1 })
            tel.setCallState(TelephonyManager.CALL_STATE_IDLE)
            waitUntil(3) { false }
            assertFalse(server.dialCallbacks.toList().any { it.get("dial_id").asInt == id2 && it.get("status").asInt == 3 })

            // Cancelled before the call goes off-hook: the app hangs up too.
            val id3 = server.queueDialCommand("13588006611")
            waitFor { nextCall() }
            assertTrue(waitUntil { server.dialCallbacks.toList().any { it.get("dial_id").asInt == id3 && it.get("status").asInt == 2 } })
            server.cancelDialCommand(id3)
            assertTrue(waitUntil { CountingTelecom.ended == before + 2 })

            // Polls that fail: standby shows as disconnected, with the alert, until a poll gets through.
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            fun alert() = nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "远程拨号已断线" }
            // Names an endpoint whose requests the fake server drops, so polls fail until it is
            // cleared.
            server.dropped = "appstandby/poll"
            assertTrue(waitUntil { status.text.contains("断线") && alert() })
            server.dropped = null
            assertTrue(waitUntil { status.text.contains("在线") && !alert() })
        } finally {
            // Restores the server, the call state and the standby pref, and destroys the service
            // even if an assertion failed.
            server.dropped = null
            tel.setCallState(TelephonyManager.CALL_STATE_IDLE)
            app.prefs.remoteDialStandby = false
            service.destroy()
        }
    }
}
