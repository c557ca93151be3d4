/*
 * Drives the spam-blocking path under Robolectric and checks what it leaves behind. Incoming calls
 * reach SpamBlockingService either through onScreenCall or through a phone-state broadcast. The
 * tests then read the response the shadow recorded, the rows in the GuardDatabase block log and
 * the IdentifyCache entry the lookup filled. A caller's mark comes either from an entry put
 * straight into IdentifyCache or from a mark added to the server state, which is locked on itself
 * for each change. The settings tests click through SpamBlockActivity and read back the saved
 * prefs, the role request, the log list and the correction sent to the server. Every test signs in
 * first, and the spamBlock prefs must be set before a call is screened.
 */
package cn.dranorel.caller

import android.Manifest
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.telephony.TelephonyManager
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.data.local.GuardDatabase
import cn.dranorel.caller.data.local.entity.BlockLogEntity
import cn.dranorel.caller.data.model.CallerIdentifyData
import cn.dranorel.caller.service.IdentifyCache
import cn.dranorel.caller.service.SpamBlockingService
import cn.dranorel.caller.ui.guard.SpamBlockActivity
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 11, items 1-3: call screening, the fallback receiver and the spam settings screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpamBlockJobsTest : AppTest() {

    /** The device's contacts: a number in [numbers] is found by PhoneLookup. */
    class Contacts : ContentProvider() {
        /**
         * The set lives in the companion, so it is shared by every provider instance and every
         * test in the run; nothing here removes entries, so a number added once stays a contact.
         */
        companion object { val numbers = mutableSetOf<String>() }
        override fun onCreate() = true
        /**
         * Projection, selection and sort are ignored; the match is on the URI's last path segment,
         * the number a PhoneLookup filter URI ends with, so a lookup of 16600000006 gets one row
         * with _id 1 and any other number gets an empty cursor.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_id")).apply { if (uri.lastPathSegment in numbers) addRow(arrayOf(1)) }
        /**
         * The write methods do nothing and report no rows, so the provider is read-only.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * This is a getter, so the DAO is fetched from the database singleton on each use.
     */
    private val logDao get() = GuardDatabase.getInstance(app).blockLogDao()

    /**
     * The match is an exact string match on the stored phone, so callers pass the number as the
     * service logs it, e.g. 17150321876 for a call that came in as +8617150321876; only the first
     * 500 rows getRecent returns are searched.
     */
    private fun logged(phone: String) = runBlocking { logDao.getRecent(500) }.filter { it.phone == phone }

    /** An incoming call as Telecom hands it to the screening service. */
    private fun incoming(number: String): Call.Details = Call.Details.createFromParcelableCall(
        ParcelableCall.ParcelableCallBuilder().setId("call-$number").setState(Call.STATE_RINGING)
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(Call.Details.DIRECTION_INCOMING).createParcelableCall())

    /** Screens one call with a service the system created; returns the response it gave, or null. */
    private fun screen(number: String, seconds: Int = 5): CallScreeningService.CallResponse? {
        // setupService runs the service through creation, so it has a context and a lifecycle, as
        // when the system binds it.
        val service = Robolectric.setupService(SpamBlockingService::class.java)
        val shadow = Shadow.extract<ShadowCallScreeningService>(service)
        // The answer may come from a background lookup, so the poll waits up to the given seconds;
        // with no answer, orElse(null) yields null and the callers' !! fails the test.
        service.onScreenCall(incoming(number))
        waitUntil(seconds) { shadow.lastRespondToCallInput.isPresent }
        return shadow.lastRespondToCallInput.orElse(null)?.callResponse
    }

    /**
     * The main looper is idled so that receivers registered for the broadcast have run before the
     * caller goes on.
     */
    private fun ringing(number: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The lock matters because server threads read marks while the test appends to it; mark_count
     * is the number later compared with the cache.
     */
    private fun addMark(phone: String, mark: String, count: Int, risk: String, type: String) = synchronized(server.state) {
        server.state.marks += JsonObject().apply {
            addProperty("phone", phone); addProperty("mark", mark); addProperty("mark_count", count)
            addProperty("risk", risk); addProperty("type", type)
        }
    }

    @Test
    fun screeningRejectsAMarkedCallerSilentlyAndLogsIt() {
        signIn()
        // Silent mode is the case expected to reject, disallow and also skip the call log.
        app.prefs.spamBlockEnabled = true
        app.prefs.spamBlockMode = "silent"
        val resp = screen("+8617150321876")!!
        assertTrue(resp.rejectCall && resp.disallowCall && resp.skipCallLog)
        // The log row is written after the response is given, so it is polled for rather than read
        // at once.
        assertTrue(waitUntil(5) { logged("17150321876").isNotEmpty() })
        assertEquals("诈骗电话", logged("17150321876").first().mark)
        // the server's count at this moment (other tests may have marked the number too)
        assertEquals(server.state.markOf("17150321876")!!.get("mark_count").asInt, IdentifyCache.get("17150321876")!!.mark_count)
    }

    @Test
    fun screeningRules() {
        signIn()
        val prefs = app.prefs
        prefs.spamBlockEnabled = true
        prefs.spamBlockCategories = setOf("诈骗", "广告")
        // With a threshold of 30, a count of 50 passes and a count of 29 does not.
        prefs.spamBlockThreshold = 30
        // Putting entries straight into the cache lets the service decide without asking the
        // server, which is why these screens allow only one second.
        fun cache(phone: String, mark: String, count: Int, risk: String, type: String = "mark") =
            IdentifyCache.put(phone, CallerIdentifyData(phone = phone, type = type, mark = mark, mark_count = count, risk = risk))
        cache("16600000001", "诈骗电话", 50, "high")     // category and threshold: blocked, from the cache alone
        cache("16600000002", "广告推销", 29, "low")      // below the threshold
        cache("16600000003", "快递外卖", 99, "high")     // safe keyword
        cache("16600000004", "诈骗电话", 99, "high", type = "enterprise")
        cache("16600000005", "骚扰电话", 3, "high")      // not a chosen category: high-risk fallback
        cache("16600000006", "诈骗电话", 99, "high")     // but in contacts
        Contacts.numbers += "16600000006"
        // The provider is registered under ContactsContract.AUTHORITY, so the service's contacts
        // lookup reaches Contacts and finds 16600000006.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)

        assertTrue(screen("16600000001", 1)!!.rejectCall)
        assertFalse(screen("16600000002", 1)!!.rejectCall)
        assertFalse(screen("16600000003", 1)!!.rejectCall)
        assertFalse(screen("16600000004", 1)!!.rejectCall)
        screen("16600000005", 1)!!.let { assertTrue(it.rejectCall && !it.skipCallLog) }   // notify mode keeps the call log
        assertFalse(screen("16600000006", 1)!!.rejectCall)
        // This number is in neither the cache nor the server's marks, so five seconds are allowed
        // for the round trip before the call is let through.
        assertFalse(screen("16600000009", 5)!!.rejectCall)              // unknown to the server: let through
        // With the high-risk fallback off, 16600000005 has no other reason to be blocked: its
        // category is not chosen and its count of 3 is below the threshold.
        prefs.spamBlockHighRisk = false
        assertFalse(screen("16600000005", 1)!!.rejectCall)
        // The master switch overrides even a number that matches category and threshold.
        prefs.spamBlockEnabled = false
        assertFalse(screen("16600000001", 1)!!.rejectCall)

        // The block log keeps the 200 newest entries.
        runBlocking { logDao.clearAll(); repeat(200) { logDao.insert(BlockLogEntity(phone = "old$it", mark = "", mark_count = 0, risk = "", blocked_at = it.toLong())) } }
        // The 200 rows inserted above have blocked_at 0 to 199, so old0 is the oldest; one more
        // block makes 201 rows, and trimming to 200 must drop old0.
        prefs.spamBlockEnabled = true
        assertTrue(screen("16600000001", 1)!!.rejectCall)
        assertTrue(waitUntil(5) { logged("16600000001").isNotEmpty() && logged("old0").isEmpty() })
        assertEquals(200, runBlocking { logDao.count() })
    }

    @Test
    fun receiverEndsAMarkedCallWithoutTheScreeningRole() {
        signIn()
        app.prefs.spamBlockEnabled = true
        // The permission is granted so that the receiver's end-call path is allowed to run.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        addMark("16511112222", "诈骗电话", 88, "high", "fraud")
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        // While the role is held, this ringing is left to the screening service; the single log
        // entry counted later shows it added no row.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        ringing("+8616511112222")                       // the screening service handles it
        // Without the role, the next broadcast falls to the receiver.
        roles.removeHeldRole(RoleManager.ROLE_CALL_SCREENING)
        // The broadcast is held open until the receiver's lookup is done.
        var lookedUp: Boolean? = null
        // The final result receiver runs only after every ordered receiver has finished, including
        // one kept open with goAsync, so lookedUp true shows the cache was filled before the
        // broadcast completed.
        app.sendOrderedBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+8616511112222"), null,
            object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { lookedUp = IdentifyCache.get("16511112222") != null } }, null, 0, null, null)
        assertTrue(waitUntil(5) { lookedUp != null })
        assertEquals(true, lookedUp)
        // After the first row appears, a further second passes with a condition that never holds,
        // so a second row written late would be counted.
        assertTrue(waitUntil(5) { logged("16511112222").isNotEmpty() })
        waitUntil(1) { false }
        assertEquals(1, logged("16511112222").size)
        assertEquals("诈骗电话", IdentifyCache.get("16511112222")!!.mark)
    }

    @Test
    fun spamSettingsAreSavedAndTheRoleIsRequested() {
        signIn()
        // The role is made available so that the activity can build a request for it.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val a: SpamBlockActivity = launch(Intent(app, SpamBlockActivity::class.java))
        val prefs = app.prefs
        // The server's threshold 3 selects the 10 button, and 3 is what stays saved.
        assertTrue(waitUntil(5) { a.findViewById<RadioButton>(R.id.rb_threshold_10).isChecked })
        assertEquals(3, prefs.spamBlockThreshold)
        // Turning the switch on is what reveals the rules card.
        a.findViewById<View>(R.id.switch_spam_block).performClick()
        assertTrue(prefs.spamBlockEnabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.card_block_rules).visibility)
        // Each click toggles one control. Ending with the debt category alone shows that, before
        // the clicks, the fraud category was the only one chosen and the high-risk switch was on.
        for (id in listOf(R.id.rb_mode_silent, R.id.rb_threshold_100, R.id.switch_high_risk, R.id.cb_cat_fraud, R.id.cb_cat_debt))
            a.findViewById<View>(id).performClick()
        assertEquals("silent", prefs.spamBlockMode)
        assertEquals(100, prefs.spamBlockThreshold)
        assertFalse(prefs.spamBlockHighRisk)
        assertEquals(setOf("催收"), prefs.spamBlockCategories)
        // Main-thread work due within the next second runs before the screenshot is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screenshot(a, "spam-block")

        a.findViewById<View>(R.id.btn_activate_role).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        // The role is added before the result is delivered, so the activity's check on result sees
        // it held and shows the activated status.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(a).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        assertEquals("系统级已激活", a.findViewById<TextView>(R.id.tv_role_status).text.toString())
    }

    @Test
    fun blockLogListsCountsAndClears_andAMarkCorrectionIsSent() {
        signIn()
        runBlocking {
            logDao.clearAll()
            // The second row is one minute older, so the newer fraud entry is expected first in
            // the list.
            logDao.insert(BlockLogEntity(phone = "17150321876", mark = "诈骗电话", mark_count = 356, risk = "high", blocked_at = System.currentTimeMillis()))
            logDao.insert(BlockLogEntity(phone = "17091234567", mark = "广告推销", mark_count = 128, risk = "low", blocked_at = System.currentTimeMillis() - 60_000))
        }
        val a: SpamBlockActivity = launch(Intent(app, SpamBlockActivity::class.java))
        val count = a.findViewById<TextView>(R.id.tv_block_count)
        val list = a.findViewById<RecyclerView>(R.id.rv_block_log)
        assertTrue(waitUntil(5) { count.text.toString() == "共2次" })
        // The RecyclerView is measured and laid out by hand, 720 wide and up to 1440 high, so it
        // creates child views that the checks can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 720, 1440)
        assertEquals("17150321876", list.getChildAt(0).findViewById<TextView>(R.id.tv_log_phone).text.toString())
        // The mark and mark_count are joined into one line of text.
        assertEquals("诈骗电话 · 被356人标记", list.getChildAt(0).findViewById<TextView>(R.id.tv_log_mark).text.toString())
        screenshot(a, "spam-block-log")

        // Clearing asks for confirmation first; only the positive button empties the log, after
        // which the count reads zero and the empty view shows.
        a.findViewById<View>(R.id.btn_clear_log).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil(5) { count.text.toString() == "共0次" })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_log_empty).visibility)

        val phone = a.findViewById<TextView>(R.id.et_report_phone)
        phone.text = "123456"
        // A six-digit number is refused before anything is sent, so the toast is read at once
        // without waiting.
        a.findViewById<View>(R.id.btn_submit_report).performClick()
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast())
        phone.text = "13868023456"
        // Choosing the enterprise option sets the reason text that the server receives.
        a.findViewById<View>(R.id.rb_report_enterprise).performClick()
        a.findViewById<View>(R.id.btn_submit_report).performClick()
        assertTrue(waitUntil(5) { ShadowToast.getTextOfLatestToast() == "纠错申请已提交，人工审核后生效" })
        // The report is read under the state lock, since the server thread appends to markReports.
        val sent = synchronized(server.state) { server.state.markReports.last() }
        assertEquals("13868023456", sent.get("phone").asString)
        assertEquals("应识别为企业黄页", sent.get("reason").asString)
        // The phone field is cleared once the report is accepted.
        assertEquals("", phone.text.toString())
    }
}
