/*
 * Exercises the settings reached from the main screen's mine tab: dial settings and their use by
 * CallManager, the SMS template, the recording switch, and feedback with a crash file attached.
 * Each test works the UI under Robolectric, then checks the saved value in app.prefs or on the
 * test server, together with the intents the app starts. Helpers flatten view trees to reach views
 * that have no ids, wait for a started intent of a given class, and register two call-capable
 * phone accounts. Dialing runs CallManager.dial in an IO coroutine, so tests wait on started
 * intents or on the returned job rather than on the main thread.
 */
package cn.dranorel.caller

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.service.CallManager
import cn.dranorel.caller.ui.call.CallDetailActivity
import cn.dranorel.caller.ui.call.CallReportActivity
import cn.dranorel.caller.ui.feedback.FeedbackActivity
import cn.dranorel.caller.ui.feedback.FeedbackDetailActivity
import cn.dranorel.caller.ui.feedback.FeedbackListActivity
import cn.dranorel.caller.ui.main.MainActivity
import cn.dranorel.caller.ui.settings.DialSettingsActivity
import cn.dranorel.caller.ui.settings.SmsTemplateActivity
import cn.dranorel.caller.ui.task.TaskNumberActivity
import cn.dranorel.caller.util.AppLogger
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Issue 13: dial settings, SMS template, recording setting, feedback, crash file and day log. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest : AppTest() {

    /**
     * Runs the tasks already queued on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Lists a view and all of its descendants depth-first, each parent before its children; all()
     * filters that list by type, which reaches views inside dialogs and containers that have no
     * ids.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private inline fun <reified T : View> all(v: View): List<T> = views(v).filterIsInstance<T>()

    private fun texts(v: View) = all<TextView>(v).map { it.text.toString() }

    /** The intent of the next screen the app starts, once it has asked for one of that class. */
    private fun startedIntent(cls: Class<*>): Intent {
        var found: Intent? = null
        // Takes started intents one by one until one names cls, skipping any others the app
        // started on the way; fails if none arrives in time.
        assertTrue(waitUntil { nextStarted()?.takeIf { it.component?.className == cls.name }?.also { found = it } != null })
        return found!!
    }

    private fun mineMenu(id: Int): MainActivity {
        // Builds a fresh MainActivity, switches to the mine tab and clicks the entry, idling after
        // each click so the handlers run; callers read the screen that was started through
        // startedIntent.
        val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_mine).performClick()
        idle()
        main.findViewById<View>(id).performClick()
        idle()
        return main
    }

    /** Two SIM accounts the phone offers for calls. */
    private fun twoSims(): List<PhoneAccountHandle> {
        // Registers sim0 and sim1 as call providers and enables both, so the telecom service
        // reports two SIM accounts; the dial test expects spinner position 1 to map to sims[1].
        val tm = app.getSystemService(TelecomManager::class.java)
        return (0..1).map { PhoneAccountHandle(ComponentName(app, MainActivity::class.java), "sim$it") }.onEach {
            tm.registerPhoneAccount(PhoneAccount.builder(it, it.id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(tm).enablePhoneAccount(it, true)
        }
    }

    private fun pickTime(screen: DialSettingsActivity, id: Int, h: Int, m: Int) {
        screen.findViewById<View>(id).performClick()
        // The time field opens a TimePickerDialog; updateTime followed by the positive button acts
        // as the user's choice.
        val picker = ShadowDialog.getLatestDialog() as android.app.TimePickerDialog
        picker.updateTime(h, m)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun dial(phone: String) = GlobalScope.launch(Dispatchers.IO) {
        CallManager.dial(app, CachedTaskNumber(3002, 201, 0, phone, phone, "李秀英", "", "", "", 0), 201)
    }

    @Test
    fun dialSettingsAreSavedShownAgainAndUsedByCallManager() {
        // The SIMs are registered first, so the settings screen lists two SIM phone fields.
        val sims = twoSims()
        signIn()
        mineMenu(R.id.menu_dial_settings)
        var s: DialSettingsActivity = launch(startedIntent(DialSettingsActivity::class.java))
        s.findViewById<RadioButton>(R.id.rb_fixed_sim).performClick()
        s.findViewById<Spinner>(R.id.spinner_fixed_sim).setSelection(1)
        s.findViewById<RadioButton>(R.id.rb_mode_preview).performClick()
        s.findViewById<EditText>(R.id.et_preview_countdown).setText("8")
        s.findViewById<Switch>(R.id.sw_show_report).isChecked = false
        s.findViewById<EditText>(R.id.et_interval).setText("30")
        s.findViewById<EditText>(R.id.et_max_calls).setText("300")
        // A 00:00–23:59 window takes in nearly every minute of the day, so the window check does
        // not refuse the dial later in this test.
        pickTime(s, R.id.tv_time_start, 0, 0)
        pickTime(s, R.id.tv_time_end, 23, 59)
        val simPhones = all<EditText>(s.findViewById(R.id.ll_sim_phones_container))
        assertEquals(2, simPhones.size)
        simPhones[1].setText("13900001111")
        idle()
        screenshot(s, "dial-settings")
        s.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(s.isFinishing)
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast())

        // A fresh screen reads everything back from prefs, showing that each choice survived the
        // save.
        s = Robolectric.buildActivity(DialSettingsActivity::class.java).setup().get()
        assertTrue(s.findViewById<RadioButton>(R.id.rb_fixed_sim).isChecked)
        assertEquals(1, s.findViewById<Spinner>(R.id.spinner_fixed_sim).selectedItemPosition)
        assertTrue(s.findViewById<RadioButton>(R.id.rb_mode_preview).isChecked)
        assertEquals("8", s.findViewById<EditText>(R.id.et_preview_countdown).text.toString())
        assertFalse(s.findViewById<Switch>(R.id.sw_show_report).isChecked)
        assertEquals("30", s.findViewById<EditText>(R.id.et_interval).text.toString())
        assertEquals("300", s.findViewById<EditText>(R.id.et_max_calls).text.toString())
        assertEquals("00:00", s.findViewById<TextView>(R.id.tv_time_start).text.toString())
        assertEquals("23:59", s.findViewById<TextView>(R.id.tv_time_end).text.toString())
        assertEquals("13900001111", all<EditText>(s.findViewById(R.id.ll_sim_phones_container))[1].text.toString())
        assertTrue(s.findViewById<RadioButton>(R.id.rb_channel_sim).isChecked)

        // CallManager dials on the fixed second SIM.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        dial("13605718823")
        var call: Intent? = null
        // Other intents may come first, so the wait skips ahead to the first ACTION_CALL.
        assertTrue(waitUntil { nextStarted()?.takeIf { it.action == Intent.ACTION_CALL }?.also { call = it } != null })
        assertEquals("tel:13605718823", call!!.data.toString())
        @Suppress("DEPRECATION")
        assertEquals(sims[1], call!!.getParcelableExtra<PhoneAccountHandle>("android.telecom.extra.PHONE_ACCOUNT_HANDLE"))

        // The task screen's menu opens the same settings.
        val task: TaskNumberActivity = launch(Intent(app, TaskNumberActivity::class.java)
            .putExtra(TaskNumberActivity.EXTRA_TASK_ID, 201).putExtra(TaskNumberActivity.EXTRA_TASK_NAME, "三月老客户回访"))
        // performIdentifierAction fires the toolbar item without a click, and startedIntent then
        // waits for the same settings screen.
        task.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_global_settings, 0)
        startedIntent(DialSettingsActivity::class.java)
    }

    @Test
    fun dialSettingsRulesRejectABadWindowClampValuesAndKeepCallsInTheWindow() {
        val prefs = app.prefs
        // With no phone accounts registered, the screen reports zero SIMs.
        var s: DialSettingsActivity = Robolectric.buildActivity(DialSettingsActivity::class.java).setup().get()
        assertEquals("当前设备检测到 0 张SIM卡", s.findViewById<TextView>(R.id.tv_sim_info).text.toString())
        // An end time before the start is refused: the toast shows, the screen stays open, and the
        // interval of 1 is not saved, so prefs still holds 15.
        pickTime(s, R.id.tv_time_start, 18, 0)
        pickTime(s, R.id.tv_time_end, 9, 0)
        s.findViewById<EditText>(R.id.et_interval).setText("1")
        s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("结束时间必须晚于开始时间，例如 09:00~18:00", ShadowToast.getTextOfLatestToast())
        assertFalse(s.isFinishing)
        assertEquals(15, prefs.dialInterval)

        // Out-of-range numbers are clamped on save.
        pickTime(s, R.id.tv_time_start, 9, 0)
        pickTime(s, R.id.tv_time_end, 18, 0)
        s.findViewById<RadioButton>(R.id.rb_mode_preview).performClick()
        s.findViewById<EditText>(R.id.et_preview_countdown).setText("60")
        s.findViewById<EditText>(R.id.et_max_calls).setText("5000")
        // The field still holds interval 1, so the save raises it to 5, lowers max calls from 5000
        // to 999, and lowers the countdown from 60 to 30.
        s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(5, prefs.dialInterval)
        assertEquals(999, prefs.maxCallsPerDay)
        assertEquals(30, prefs.previewCountdown)

        // A window that leaves out the present minute: CallManager refuses to dial.
        val now = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date())
        val (h, m) = if (now < "12:00") 22 to 0 else 1 to 0
        s = Robolectric.buildActivity(DialSettingsActivity::class.java).setup().get()
        pickTime(s, R.id.tv_time_start, h, m)
        pickTime(s, R.id.tv_time_end, h + 1, m)
        s.findViewById<View>(R.id.btn_save).performClick()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val job = dial("13605718823")
        // Waiting for the job makes sure the refusal toast has been posted before it is read.
        assertTrue(waitUntil { job.isCompleted })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前时间不在允许拨号时段"))
        // Takes every started intent and fails if any of them is ACTION_CALL.
        var next = nextStarted()
        while (next != null && next.action != Intent.ACTION_CALL) next = nextStarted()
        assertNull(next)
    }

    @Test
    fun smsTemplateIsSavedAndUsedAfterACall() {
        signIn()
        mineMenu(R.id.menu_sms_template)
        val t: SmsTemplateActivity = launch(startedIntent(SmsTemplateActivity::class.java))
        // The second preset fills the template field, which is then extended and saved.
        t.findViewById<View>(R.id.tpl2).performClick()
        val text = t.findViewById<EditText>(R.id.et_template).text.toString()
        assertTrue(text.contains("杭州恒信网络科技有限公司"))
        t.findViewById<EditText>(R.id.et_template).setText("$text 回电请拨 0571-88880000")
        screenshot(t, "sms-template")
        t.findViewById<View>(R.id.btn_save).performClick()
        val saved = "$text 回电请拨 0571-88880000"
        assertEquals(saved, app.prefs.smsTemplate)

        val detail: CallDetailActivity = launch(Intent(app, CallDetailActivity::class.java).putExtra("phone", "13605718823"))
        detail.findViewById<View>(R.id.btn_send_sms).performClick()
        // The call detail screen hands the SMS to another app: ACTION_SENDTO to smsto: with the
        // saved template as sms_body.
        val sms = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:13605718823", sms.data.toString())
        assertEquals(saved, sms.getStringExtra("sms_body"))

        // The report screen offers the send button only with a template; sending asks for SEND_SMS first
        // (SmsManager itself needs the phone's SMS service, which Robolectric lacks).
        val report: CallReportActivity = launch(Intent(app, CallReportActivity::class.java).putExtra("phone", "13605718823"))
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.btnSendSms).visibility)
        report.findViewById<View>(R.id.btnSendSms).performClick()
        assertEquals(listOf(Manifest.permission.SEND_SMS), shadowOf(report).lastRequestedPermission.requestedPermissions.toList())
        // With an empty template, a newly opened report screen hides the send button.
        app.prefs.smsTemplate = ""
        val bare: CallReportActivity = launch(Intent(app, CallReportActivity::class.java).putExtra("phone", "13605718823"))
        assertEquals(View.GONE, bare.findViewById<View>(R.id.btnSendSms).visibility)
    }

    @Test
    fun recordingSettingIsSaved() {
        signIn()
        // Starting from off means the single click on the dialog's switch turns recording on.
        app.prefs.enableRecording = false
        val main = mineMenu(R.id.menu_recording)
        all<Switch>(dialog().window!!.decorView).single().performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(app.prefs.enableRecording)
        assertEquals("录音设置已保存", ShadowToast.getTextOfLatestToast())
        // Reopening the menu shows the saved value in a new dialog.
        main.findViewById<View>(R.id.menu_recording).performClick()
        idle()
        assertTrue(all<Switch>(dialog().window!!.decorView).single().isChecked)
    }

    @Test
    fun crashFileIsOfferedWithFeedbackAndRepliesFollow() {
        signIn()
        // An uncaught exception on a plain thread must leave one crash file and a FATAL line in
        // today's log, as the asserts below check; join makes sure the thread has ended first.
        val crash = Thread { throw IllegalStateException("测试崩溃 boom") }
        crash.start(); crash.join()
        // Filtering by the message text keeps crash files left by other tests from counting.
        val crashFiles = File(app.getExternalFilesDir(null), "crash").listFiles()!!.filter { it.readText().contains("测试崩溃 boom") }
        assertEquals(1, crashFiles.size)
        assertTrue(AppLogger.getTodayLogFile()!!.readText().contains("[FATAL][CRASH] 测试崩溃 boom"))
        // A newer log whose upload fails is kept for the next feedback.
        val unsent = File(crashFiles[0].parentFile, "crash_2099-01-01_00-00-00.txt").apply { writeText("未上传"); setLastModified(System.currentTimeMillis() + 60_000) }
        server.breakNext("appfeedback/upload_log")

        mineMenu(R.id.menu_feedback)
        val list: FeedbackListActivity = launch(startedIntent(FeedbackListActivity::class.java))
        // The list loads from the server in the background, so the wait looks for a known title
        // among all text views.
        assertTrue(waitUntil { texts(list.findViewById(R.id.list_container)).contains("自动拨号偶尔跳过号码") })
        assertTrue(texts(list.findViewById(R.id.list_container)).contains("APK问题 · 处理中 · 1条回复"))
        screenshot(list, "feedback-list")
        list.findViewById<View>(R.id.btn_new_feedback).performClick()

        val form: FeedbackActivity = launch(startedIntent(FeedbackActivity::class.java))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layout_crash_log).visibility)
        // The type options have no ids and are picked by their tag within the group.
        all<View>(form.findViewById(R.id.type_group)).single { it.tag == "suggestion" }.performClick()
        form.findViewById<EditText>(R.id.et_title).setText("希望支持批量导出")
        form.findViewById<EditText>(R.id.et_content).setText("通话记录能否导出为表格？")
        form.findViewById<CheckBox>(R.id.cb_attach_crash).isChecked = true
        screenshot(form, "feedback-new")
        form.findViewById<View>(R.id.btn_submit).performClick()
        // Submitting opens the new feedback's detail screen; its feedback_id is used to find the
        // record on the server.
        val detailIntent = startedIntent(FeedbackDetailActivity::class.java)
        val id = detailIntent.getIntExtra("feedback_id", 0)
        // Reading under the server.state lock keeps the check from overlapping writes made by the
        // server.
        synchronized(server.state) {
            val fb = server.state.feedbacks.single { it.get("id").asInt == id }
            assertEquals("suggestion", fb.get("type").asString)
            assertTrue(server.state.attaches.any { it.get("feedback_id")?.asInt == id && it.get("file_name").asString == crashFiles[0].name })
        }
        // The crash file that was sent is deleted; the one whose upload failed is kept.
        assertFalse(crashFiles[0].exists())
        assertTrue(unsent.exists())

        val detail: FeedbackDetailActivity = launch(detailIntent)
        assertTrue(waitUntil { detail.findViewById<TextView>(R.id.tv_title).text.toString() == "希望支持批量导出" })
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tv_no_reply).visibility)
        detail.findViewById<EditText>(R.id.et_reply).setText("补充：最好能按日期筛选")
        detail.findViewById<View>(R.id.btn_send_reply).performClick()
        assertTrue(waitUntil { texts(detail.findViewById(R.id.replies_container)).contains("补充：最好能按日期筛选") })

        // Once resolved, the detail offers no reply box.
        synchronized(server.state) { server.state.feedbacks.single { it.get("id").asInt == id }.addProperty("status", "resolved") }
        // Feedback id 1 is one the server does not mark resolved, so its detail keeps the reply
        // box, in contrast to the resolved one below.
        val resolved: FeedbackDetailActivity = launch(Intent(app, FeedbackDetailActivity::class.java).putExtra("feedback_id", 1))
        assertTrue(waitUntil { resolved.findViewById<View>(R.id.scroll_view).visibility == View.VISIBLE })
        screenshot(resolved, "feedback-detail")
        assertEquals(View.VISIBLE, resolved.findViewById<View>(R.id.layout_reply_input).visibility)
        // Relaunching with the first detail intent after the status change shows the resolved
        // panel instead of the reply box.
        val done: FeedbackDetailActivity = launch(detailIntent)
        assertTrue(waitUntil { done.findViewById<View>(R.id.scroll_view).visibility == View.VISIBLE })
        assertEquals(View.GONE, done.findViewById<View>(R.id.layout_reply_input).visibility)
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.layout_resolved).visibility)
    }
}
