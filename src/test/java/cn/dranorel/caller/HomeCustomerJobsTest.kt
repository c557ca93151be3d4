/*
 * Drives the signed-in app through the home screen, the call records tab, the customer and call
 * detail screens, and the client and lead lists. It checks what each screen shows against the fake
 * server's state and against the intents each button starts. The view helpers flatten a tree into
 * its texts and force a list to lay out, so that rows exist to read and click. Started activities
 * are read off a queue through nextStarted, so several flows drain that queue first; otherwise an
 * earlier start would be read as the one under test. Expected counts are computed from
 * server.state while holding its lock rather than written in as constants.
 */
package cn.dranorel.caller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.data.local.entity.PendingCallReport
import cn.dranorel.caller.ui.call.CallDetailActivity
import cn.dranorel.caller.ui.call.CallReportActivity
import cn.dranorel.caller.ui.customer.CustomerDetailActivity
import cn.dranorel.caller.ui.main.MainActivity
import cn.dranorel.caller.ui.main.TaskFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.job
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 9: home, call records, customer and call detail, clients and leads, run as an agent does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeCustomerJobsTest : AppTest() {

    /**
     * Walks the tree depth-first in child order and collects each TextView's text. A leaf that is
     * not a TextView adds nothing, so a whole row or screen becomes one flat list for contains
     * checks.
     */
    private fun allTexts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Under Robolectric a RecyclerView binds no view holders until it is measured and laid out, so
     * the list is given a fixed 720 by 4000 px area first.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 4000)
        // A position with no holder after layout drops out through mapNotNull, so the result can
        // be shorter than itemCount. A null adapter gives an empty list.
        return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /**
     * Signs in, grants the phone permissions the main screen uses, and launches it.
     */
    private fun signedInMain(): MainActivity {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        // The empty loop discards every queued start, so later nextStarted calls see only what the
        // test itself triggers.
        return launch<MainActivity>(Intent(app, MainActivity::class.java)).also { while (nextStarted() != null) { } }
    }

    private fun tab(main: MainActivity, id: Int) {
        // Setting selectedItemId swaps the fragment in the container the same way a tap on the
        // bottom bar does.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        // Waits up to 5 s for the new fragment's view; until it exists, findViewById for that
        // fragment's widgets returns null.
        waitUntil(5) { main.supportFragmentManager.findFragmentById(R.id.fragment_container)?.view != null }
    }

    /** The records tab's list, once it has rows and both of the fragment's loads (view created, resumed) have landed. */
    private fun recordsTab(main: MainActivity): RecyclerView {
        tab(main, R.id.nav_record)
        val rv = main.findViewById<RecyclerView>(R.id.rv_records)
        // This is the job of the fragment's view-lifecycle scope. Its children are the coroutines
        // still running, so having none means every load the fragment started has finished.
        val loads = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.viewLifecycleOwner.lifecycleScope.coroutineContext.job
        // Waiting for rows alone could return between the two loads. The second load would then
        // replace the list while the test is reading it.
        assertTrue(waitUntil { rows(rv).isNotEmpty() && loads.children.none() })
        return rv
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTodayAndOpensItsJobs() {
        val main = signedInMain()
        // Today's totals are computed from the server data under the same lock used for every read
        // of server.state here. The start of the day is local midnight in epoch seconds, and a
        // call counts as connected when its status is 1.
        val (calls, connected) = synchronized(server.state) {
            val start = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond()
            server.state.calls.filter { it.get("call_time").asLong >= start }.let { t -> t.size to t.count { it.get("status").asInt == 1 } }
        }
        assertTrue(waitUntil { text(main, R.id.tv_today_calls) == "$calls" })
        assertEquals("$connected", text(main, R.id.tv_today_connected))
        // The rate is shown with one decimal and a percent sign. For example, 1 connected of 3
        // calls gives 33.3%.
        assertEquals(String.format("%.1f%%", connected * 100f / calls), text(main, R.id.tv_connect_rate))
        screenshot(main, "i9-home")

        val rv = main.findViewById<RecyclerView>(R.id.rv_active_tasks)
        // The active-task list on the home screen is expected to hold exactly two rows from the
        // fake server.
        assertTrue(waitUntil { rows(rv).size == 2 })
        assertTrue(allTexts(rv).contains("三月老客户回访"))
        rows(rv).first { allTexts(it).contains("三月老客户回访") }.performClick()
        // Clicking the named task starts TaskNumberActivity with task_id 201. The class is matched
        // by its short name because that class is not imported here.
        nextStarted()!!.let { assertEquals("TaskNumberActivity", it.component!!.shortClassName.substringAfterLast('.')); assertEquals(201, it.getIntExtra("task_id", 0)) }

        main.findViewById<View>(R.id.btn_tool_calllog).performClick()
        assertEquals("CallLogMarkActivity", nextStarted()!!.component!!.shortClassName.substringAfterLast('.'))

        // Each dial button, pressed from the home tab, must move the bottom bar to the task tab
        // and show TaskFragment.
        for (btn in listOf(R.id.btn_manual_dial, R.id.btn_auto_dial)) {
            tab(main, R.id.nav_home)
            main.findViewById<View>(btn).performClick()
            assertTrue(waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is TaskFragment })
            assertEquals(R.id.nav_task, main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        }
        // This reads only the most recent toast, which is the one shown after the last button
        // press in the loop.
        assertEquals("请先选择一个任务", ShadowToast.getTextOfLatestToast())
    }

    /** Customer service from home and from mine: WeChat when it is there, else the QR dialog whose save goes to the gallery. */
    @Test
    fun customerServiceOpensWechatOrSavesTheQrCode() {
        val main = signedInMain()
        // Runs the same flow from the home tool button and from the mine-tab menu item. No app
        // matches the view intent yet, so each entry opens the QR dialog, and its positive button
        // saves the image.
        for ((tabId, entry) in listOf(R.id.nav_home to R.id.btn_tool_chat, R.id.nav_mine to R.id.menu_customer_service)) {
            tab(main, tabId)
            val resolver = shadowOf(main.contentResolver)
            // Records the insert count before the click, so that only the insert made by this save
            // is examined.
            val inserts = resolver.insertStatements.size
            main.findViewById<View>(entry).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The condition never holds, so this waits out the full second and lets the save
            // finish before the resolver is checked.
            waitUntil(1) { false }
            // single() fails if the save made no insert or more than one.
            val insert = resolver.insertStatements.drop(inserts).single()
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
            assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            // The image is expected under a relative path that starts with the Pictures folder,
            // with a PNG MIME type, in the external images collection.
            assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Pictures/"))
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到相册"))
        }
        // With WeChat installed, the entry opens it instead of the dialog.
        val kf = android.content.ComponentName("com.tencent.mm", "com.tencent.mm.ui.Kf")
        // Registers an activity in the shadow package manager with a VIEW, DEFAULT and https
        // intent filter. An https view intent for that package now resolves, so the app takes the
        // branch where the app is installed.
        shadowOf(app.packageManager).addActivityIfNotPresent(kf)
        shadowOf(app.packageManager).addIntentFilterForActivity(kf, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        for ((tabId, entry) in listOf(R.id.nav_home to R.id.btn_tool_chat, R.id.nav_mine to R.id.menu_customer_service)) {
            tab(main, tabId)
            // Drains earlier starts, so the next read is the intent this click produces.
            while (nextStarted() != null) { }
            main.findViewById<View>(entry).performClick()
            assertEquals("com.tencent.mm", nextStarted()!!.`package`)
        }
    }

    @Test
    fun recordsListSearchAndOpenCustomer() {
        runBlocking {
            // Seeds one unuploaded pending report, so the pending counter has to be visible.
            app.database.pendingCallDao().insert(PendingCallReport(taskId = 0, customerId = 0, phone = "13700000001", callTime = 1, connectTime = 0,
                duration = 0, status = 0, failReason = "no_answer", dialMode = 1, intention = "", remark = "", simSlot = 0, deviceId = ""))
        }
        val main = signedInMain()
        val rv = recordsTab(main)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_pending_count).visibility)
        // the database outlives a test, so reports earlier tests left unuploaded count too
        assertEquals("待上传 ${runBlocking { app.database.pendingCallDao().getUnuploadedCount() }} 条", text(main, R.id.tv_pending_count))
        assertTrue(allTexts(rv).containsAll(listOf("陈建国", "王磊", "无人接听", "已接通")))
        screenshot(main, "i9-records")

        main.findViewById<EditText>(R.id.et_search).setText("王磊")
        // Checks the adapter's currentList because filtering finishes asynchronously. isNotEmpty
        // keeps all() from passing on an empty list.
        assertTrue(waitUntil { (rv.adapter as cn.dranorel.caller.ui.main.RecordListAdapter).currentList.let { it.isNotEmpty() && it.all { r -> r.customer_name == "王磊" } } })
        main.findViewById<EditText>(R.id.et_search).setText("没有这个人")
        // A search with no matches shows the empty layout in place of the list.
        assertTrue(waitUntil { main.findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE })
        main.findViewById<EditText>(R.id.et_search).setText("18667023391")
        // A number search that matches must bring back both the rows and the list's visibility
        // after the empty state hid them.
        assertTrue(waitUntil { rows(rv).isNotEmpty() && rv.visibility == View.VISIBLE })
        // back on the screen (it pauses and resumes), the list it loads again still answers the search
        val records = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // Lowering the fragment's max lifecycle to STARTED and raising it back to RESUMED, each
        // with commitNow, pauses and resumes the fragment synchronously. This fires the reload the
        // screen does on resume.
        for (state in listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED)) main.supportFragmentManager.beginTransaction().setMaxLifecycle(records, state).commitNow()
        assertTrue(waitUntil { records.viewLifecycleOwner.lifecycleScope.coroutineContext.job.children.none() })
        // After the load coroutines end, a further second lets the adapter's list update land
        // before it is read.
        waitUntil(1) { false }
        // Every row still matches the search, so the reload kept the search term instead of
        // showing every record.
        assertTrue((rv.adapter as cn.dranorel.caller.ui.main.RecordListAdapter).currentList.all { it.phone == "18667023391" })
        rows(rv).first().performClick()
        val open = nextStarted()!!
        // A short click on a record opens the customer detail screen and passes the row's phone
        // and customer name as extras.
        assertEquals(CustomerDetailActivity::class.java.name, open.component!!.className)
        assertEquals("18667023391", open.getStringExtra("phone"))
        assertEquals("王磊", open.getStringExtra("customer_name"))
    }

    /**
     * Returns the first RecyclerView found by a depth-first walk, or null if there is none. It is
     * used on screens whose list id is not referenced here.
     */
    private fun recycler(v: View): RecyclerView? =
        v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recycler(g.getChildAt(it)) } }

    /** The phone side: the number goes off-hook, then the call ends. */
    private fun endCall() = listOf(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE).forEach {
        // Each state is broadcast and then followed by a one-second wait. This lets the app's
        // receiver handle idle, off-hook and idle again in that order.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, it))
        waitUntil(1) { false }
    }

    /**
     * Polls the queue for up to the given seconds and keeps the first start it finds, whatever its
     * kind. It returns null on timeout.
     */
    private fun waitStarted(seconds: Int = 10): Intent? { var i: Intent? = null; waitUntil(seconds) { nextStarted()?.also { i = it } != null }; return i }

    /**
     * Returns the latest call the fake server recorded for the phone. last() throws if there is
     * none.
     */
    private fun callOf(phone: String) = synchronized(server.state) { server.state.calls.last { it.get("phone").asString == phone } }

    @Test
    fun customerDetailByIdOrPhoneRenamesAndAddsFollowUps() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Opens the screen by customer id together with a phone. Waiting on the intention label
        // means the customer load has landed before the other fields are checked.
        val byId: CustomerDetailActivity = launch(Intent(app, CustomerDetailActivity::class.java).putExtra("customer_id", 101).putExtra("phone", "13957120481"))
        assertTrue(waitUntil { text(byId, R.id.tv_intention) == "意向: A" })
        assertEquals("陈建国", byId.findViewById<EditText>(R.id.et_name).text.toString())
        assertTrue(allTexts(byId.findViewById(R.id.layout_call_logs)).contains("已接通"))
        // Follow-up rows are matched by suffix because each row's text carries a prefix before the
        // author and the content.
        assertTrue(allTexts(byId.findViewById(R.id.layout_follows)).any { it.endsWith("张伟: 客户对B户型感兴趣，约周六看房") })
        screenshot(byId, "i9-customer-detail")
        byId.findViewById<View>(R.id.btn_call).performClick()
        // The call button starts ACTION_CALL with a tel: URI built from the phone extra.
        // CALL_PHONE was granted above.
        nextStarted()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:13957120481", it.dataString) }
        // Left before the answer comes: the closed screen is not filled in.
        val left = Robolectric.buildActivity(CustomerDetailActivity::class.java, Intent(app, CustomerDetailActivity::class.java).putExtra("customer_id", 101))
            .create().destroy().get()
        assertFalse(waitUntil(2) { text(left, R.id.tv_intention) == "意向: A" })

        // By phone alone, as the call records open it: a new number gets its first follow-up, then a name.
        val phone = "13700009999"
        val d: CustomerDetailActivity = launch(Intent(app, CustomerDetailActivity::class.java).putExtra("phone", phone))
        // A number with no customer shows only the placeholder row in the follow-up list.
        assertTrue(waitUntil { allTexts(d.findViewById(R.id.layout_follows)) == listOf("暂无跟进记录") })
        d.findViewById<EditText>(R.id.et_follow).setText("首次联系，约明天回电")
        // A follow-up or a name the server refuses is not shown as saved.
        server.refuseNext("appcustomer/add_follow")
        d.findViewById<View>(R.id.btn_add_follow).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "保存失败" })
        d.findViewById<View>(R.id.btn_add_follow).performClick()
        assertTrue(waitUntil { allTexts(d.findViewById(R.id.layout_follows)).any { it.endsWith("首次联系，约明天回电") } })
        d.findViewById<EditText>(R.id.et_name).setText("孙丽")
        server.refuseNext("appcustomer/update_name")
        d.findViewById<View>(R.id.btn_save_name).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "保存失败" })
        d.findViewById<View>(R.id.btn_save_name).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "姓名已保存" })
        // The server stores the new name on the customer found by phone with id 0, which is how
        // this screen was opened, with a phone only.
        assertEquals("孙丽", synchronized(server.state) { server.state.customerBy(0, phone)!!.get("name").asString })
    }

    /** From the records tab, a long-press opens the call's detail; its follow-up reaches the customer by phone. */
    @Test
    fun callDetailFromRecordsRedialsTextsAndFollowsUp() {
        val main = signedInMain()
        // The stored SMS template must come through as the sms_body extra of the send intent.
        app.prefs.smsTemplate = "您好，我是张伟，稍后给您回电"
        val rv = recordsTab(main)
        main.findViewById<EditText>(R.id.et_search).setText("13588190357")
        // Requiring every row to contain the number means the search has been applied before a row
        // is chosen.
        assertTrue(waitUntil { rows(rv).isNotEmpty() && rows(rv).all { allTexts(it).contains("13588190357") } })
        // A long-press, unlike the short click used earlier, opens the call detail. The values
        // asserted next belong to the last matching record in the fake data.
        rows(rv).last().performLongClick()
        val a: CallDetailActivity = launch(nextStarted()!!)
        assertEquals("已接通", text(a, R.id.tv_status))
        // The duration is shown as minutes and seconds, so a 40 s call reads 00:40.
        assertEquals("时长: 00:40", text(a, R.id.tv_duration))
        assertEquals("D", text(a, R.id.tv_intention))
        assertEquals("已买过，暂无需求", text(a, R.id.tv_remark))
        screenshot(a, "i9-call-detail")
        a.findViewById<View>(R.id.btn_redial).performClick()
        nextStarted()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:13588190357", it.dataString) }
        a.findViewById<View>(R.id.btn_send_sms).performClick()
        nextStarted()!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("smsto:13588190357", it.dataString)
            assertEquals("您好，我是张伟，稍后给您回电", it.getStringExtra("sms_body"))
        }

        a.findViewById<EditText>(R.id.et_follow).setText("老客户转介绍，下月回访")
        a.findViewById<View>(R.id.btn_add_follow).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "跟进记录已保存" })
        val customer: CustomerDetailActivity = launch(Intent(app, CustomerDetailActivity::class.java).putExtra("phone", "13588190357"))
        // The follow-up saved from call detail has to appear on the customer detail opened by
        // phone alone.
        assertTrue(waitUntil { allTexts(customer.findViewById(R.id.layout_follows)).any { it.endsWith("老客户转介绍，下月回访") } })
    }

    /** The after-call report's 空号 button: the reason it stores must read as 空号 in the records, the call detail and the customer detail. */
    @Test
    fun emptyNumberReportReadsAsEmptyEverywhere() {
        signIn()
        val phone = "13700008888"
        // The report is opened for an unconnected call whose reason is no_answer. The empty-number
        // button has to override that reason.
        val report: CallReportActivity = launch(Intent(app, CallReportActivity::class.java).putExtra("phone", phone)
            .putExtra("is_connected", false).putExtra("fail_reason", "no_answer").putExtra("call_time", System.currentTimeMillis() / 1000))
        report.findViewById<View>(R.id.btnEmpty).performClick()
        report.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitUntil { report.isFinishing })
        // Reads back what the server stored, so the call detail below is launched with the stored
        // status and reason rather than with values written here.
        val call = callOf(phone)

        val main: MainActivity = launch(Intent(app, MainActivity::class.java))
        tab(main, R.id.nav_record)
        val rv = main.findViewById<RecyclerView>(R.id.rv_records)
        assertTrue(waitUntil { rows(rv).any { allTexts(it).contains(phone) } })
        // Only the row for this phone is checked, and it must show the empty-number label.
        assertTrue(allTexts(rows(rv).first { allTexts(it).contains(phone) }).contains("空号"))

        val detail: CallDetailActivity = launch(Intent(app, CallDetailActivity::class.java).putExtra("phone", phone)
            .putExtra("status", call.get("status").asInt).putExtra("fail_reason", call.get("fail_reason").asString))
        assertEquals("空号", text(detail, R.id.tv_status))

        val customer: CustomerDetailActivity = launch(Intent(app, CustomerDetailActivity::class.java).putExtra("phone", phone))
        assertTrue(waitUntil { allTexts(customer.findViewById(R.id.layout_call_logs)).contains("空号") })
    }

    @Test
    fun clientDialLeadsToReportWithFollowUp() {
        val main = signedInMain()
        // Opens the dialling hours to the whole day, so the client dial does not depend on when
        // the test runs.
        app.prefs.callTimeStart = "00:00"; app.prefs.callTimeEnd = "23:59"
        main.findViewById<View>(R.id.btn_client_dial).performClick()
        val list: Activity = launch(nextStarted()!!)
        // Finds the list screen's RecyclerView by walking its decor view.
        val rv = recycler(list.window.decorView)!!
        assertTrue(waitUntil { allTexts(rv).containsAll(listOf("陈建国", "周婷")) })
        screenshot(list, "i9-clients")
        assertTrue(allTexts(list.window.decorView).contains("我的客户"))
        rows(rv).first { allTexts(it).contains("周婷") }.performClick()
        // waitStarted is used because the dial may not start until after the click handler
        // returns. It expects ACTION_CALL to the tapped client's number.
        waitStarted()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:13806512748", it.dataString) }

        endCall()
        // After the call ends, the next start must be the after-call report.
        val rep = waitStarted()!!
        assertEquals(CallReportActivity::class.java.name, rep.component!!.className)
        val report: CallReportActivity = launch(rep)
        // The next-visit controls are shown for a report on a client call.
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.layoutNextVisit).visibility)
        report.findViewById<View>(R.id.btnIntentionB).performClick()
        report.findViewById<EditText>(R.id.etRemark).setText("约下周看房")
        // The server's next_follow_time is expected about seven days ahead, which is the choice at
        // index 3.
        report.findViewById<android.widget.Spinner>(R.id.spinnerNextVisit).setSelection(3)
        // Lets the spinner's selection callback run before the form is submitted.
        waitUntil(1) { false }
        report.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitUntil { report.isFinishing })
        // now is taken after the submit, so the stored time can be at most now plus 7 days. The 60
        // s slack covers the time between the app computing it and this line.
        val now = System.currentTimeMillis() / 1000
        synchronized(server.state) {
            val client = server.state.clients.first { it.get("id").asInt == 402 }
            assertTrue(client.get("next_follow_time").asLong in now + 7 * 86400 - 60..now + 7 * 86400)
            assertEquals("B", client.get("intention").asString)
            // The safe-call on client_id skips follow-up entries that have no client id. Remark,
            // intention and follow time all have to be stored against client 402.
            assertTrue(server.state.follows.any { it.get("client_id")?.asInt == 402 && it.get("content").asString == "约下周看房" })
        }
        // The pending client dial is cleared to 0 once its report is submitted.
        assertEquals(0, app.prefs.pendingDialClientId)
    }

    @Test
    fun leadListFromHomeDialsTheLead() {
        val main = signedInMain()
        app.prefs.callTimeStart = "00:00"; app.prefs.callTimeEnd = "23:59"
        main.findViewById<View>(R.id.btn_lead_dial).performClick()
        val list: Activity = launch(nextStarted()!!)
        val rv = recycler(list.window.decorView)!!
        assertTrue(waitUntil { allTexts(rv).containsAll(listOf("刘芳", "李秀英", "线索")) })
        screenshot(list, "i9-leads")
        assertTrue(allTexts(list.window.decorView).contains("潜在客户"))
        rows(rv).first { allTexts(it).contains("刘芳") }.performClick()
        // Only the dialled number is checked here. The call action for this list is covered by the
        // client test.
        waitStarted()!!.let { assertEquals("tel:13777450926", it.dataString) }
        endCall()
        // The lead's id goes with the call into its report.
        assertEquals(104, waitStarted()!!.getIntExtra("customer_id", 0))
        // CallManager holds the current call as a singleton, so the call is cleared to keep it
        // from reaching later tests.
        cn.dranorel.caller.service.CallManager.clearCurrent()
    }
}
