/*
 * Robolectric tests drive MainActivity's task tab and TaskNumberActivity against the stub server
 * held by AppTest, and check what the user would see: rows matched by their text, started intents,
 * dialogs, toasts and the server's recorded state. Every test begins from the shared setup in
 * agent(): signed in, phone and overlay permissions granted, and a call window covering the whole
 * day. Rows are only found after rows() lays the list out at a fixed size, and row() matches them
 * by a substring of their joined text. Reads of server state lock server.state, as the stub's
 * request handler does.
 */
package cn.dranorel.caller

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.dranorel.caller.data.local.entity.LocalTask
import cn.dranorel.caller.data.model.CallReportRequest
import cn.dranorel.caller.ui.main.MainActivity
import cn.dranorel.caller.ui.task.TaskNumberActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import android.telephony.TelephonyManager
import android.os.Looper
import java.time.Duration

/** Issue 7, jobs 1 and 2: the task tab and the task numbers screen with its dial modes and settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskJobsTest : AppTest() {

    /**
     * Runs before each test. Widening the call window to 00:00–23:59 means the dial tests do not
     * depend on the time of day they run at.
     */
    @Before
    fun agent() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        ShadowSettings.setCanDrawOverlays(true)
        app.prefs.callTimeStart = "00:00"; app.prefs.callTimeEnd = "23:59"
    }

    private fun RecyclerView.rows(): List<View> {
        // Without a window the list creates no child views, so it is measured and laid out by hand
        // at 720×4000. Only rows that fit in those 4000 pixels become children, so a row further
        // down gives null from row().
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Walks the view tree depth first and joins every TextView's text with spaces, so a row
     * showing a name and "已拨" reads as "name 已拨". Views that are not text give an empty piece.
     */
    private fun View.texts(): String = when (this) {
        is TextView -> text.toString()
        is ViewGroup -> (0 until childCount).joinToString(" ") { getChildAt(it).texts() }
        else -> ""
    }

    /**
     * Matches by substring and takes the first hit, so a phone number that also appears inside
     * another row's text could pick the wrong row.
     */
    private fun RecyclerView.row(text: String) = rows().firstOrNull { it.texts().contains(text) }

    /**
     * Returns status-0 numbers in the server's list order. The tests assume this order matches the
     * screen, so that pending[0] is the first number the screen dials.
     */
    private fun pendingOnServer(taskId: Int) = synchronized(server.state) {
        server.state.numbers.filter { it.get("task_id").asInt == taskId && it.get("status").asInt == 0 }.map { it.get("phone").asString }
    }

    /**
     * task_status defaults to 1. The finished-task check passes 3 to get disabled dial buttons.
     */
    private fun openTask(id: Int, name: String, status: Int = 1): TaskNumberActivity = launch(
        Intent(app, TaskNumberActivity::class.java).putExtra("task_id", id).putExtra("task_name", name).putExtra("task_status", status))

    /** The phone of the next ACTION_CALL the app started, skipping other screens. */
    private fun nextCall(): String? {
        // Intents that are not calls are consumed and lost while searching. With tel:13800000000
        // the result is "13800000000", and an empty queue gives null.
        while (true) {
            val i = nextStarted() ?: return null
            if (i.action == Intent.ACTION_CALL) return i.data?.schemeSpecificPart
        }
    }

    /**
     * Throws if no dialog has been shown yet or the latest one is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Walks the three tabs (cloud, local, history) and checks which tasks each one lists and which
     * screen a click opens.
     */
    @Test
    fun taskTabListsCloudLocalAndHistoryAndOpensEachScreen() {
        runBlocking {
            // The status-3 local task must stay off the local tab and show only on history, with
            // the "[本地] " prefix.
            app.database.localTaskDao().insert(LocalTask(taskName = "小区业主回访"))
            app.database.localTaskDao().insert(LocalTask(taskName = "旧号码清理", status = 3))
        }
        val main: MainActivity = launch(Intent(app, MainActivity::class.java))
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_task
        // The cloud tab is the first one shown, so the test waits for the cloud task that later
        // opens with id 202.
        assertTrue(waitUntil { main.findViewById<RecyclerView>(R.id.rv_tasks)?.row("滨江新盘意向客户邀约") != null })
        val rv = main.findViewById<RecyclerView>(R.id.rv_tasks)
        assertTrue(rv.row("三月老客户回访") != null)
        screenshot(main, "task-tab")
        // A finished cloud task (status 3 on the history tab) is not on the default tab.
        assertTrue(rv.row("双十一活动通知") == null)
        // Drains intents started while the activity came up, so that the next nextStarted()
        // returns the screen opened by the click below.
        while (nextStarted() != null) Unit

        // Pull to refresh loads the tab again and stops the spinner.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Setting isRefreshing from code does not call the refresh listener. The listener is
        // therefore read from SwipeRefreshLayout's private mListener field and called directly, as
        // a pull would.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertTrue(waitUntil { !swipe.isRefreshing })

        rv.row("滨江新盘意向客户邀约")!!.performClick()
        nextStarted()!!.let {
            assertEquals(TaskNumberActivity::class.java.name, it.component!!.className)
            // Confirms the row click passes the task's id in the same "task_id" extra that
            // openTask() uses.
            assertEquals(202, it.getIntExtra("task_id", 0))
        }

        // The same RecyclerView is reused for every tab, so rv stays valid after switching.
        main.findViewById<View>(R.id.tab_local).performClick()
        assertTrue(waitUntil { rv.row("小区业主回访") != null })
        assertTrue(rv.row("旧号码清理") == null)
        rv.row("小区业主回访")!!.performClick()
        assertEquals("cn.dranorel.caller.ui.localtask.LocalTaskDetailActivity", nextStarted()!!.component!!.className)

        main.findViewById<View>(R.id.tab_history).performClick()
        assertTrue(waitUntil { rv.row("双十一活动通知") != null && rv.row("[本地] 旧号码清理") != null })
        assertTrue(rv.row("三月老客户回访") == null)

        main.findViewById<View>(R.id.btn_create_local).performClick()
        assertEquals("cn.dranorel.caller.ui.localtask.CreateLocalTaskActivity", nextStarted()!!.component!!.className)
    }

    /** With the task list dropping: a late cloud load leaves the local tab alone, history says the load failed, and leaving mid-load is quiet. */
    @Test
    fun taskTabLoadsThatFailOrLandLateTouchOnlyTheirOwnTab() {
        // Removing the finished local tasks leaves history with nothing local to show, so a failed
        // cloud load leaves the empty hint visible.
        runBlocking {
            val dao = app.database.localTaskDao()
            dao.getAll().filter { it.status == 3 }.forEach { dao.delete(it.id) }
            dao.insert(LocalTask(taskName = "小区业主回访"))
        }
        val main: MainActivity = launch(Intent(app, MainActivity::class.java))
        // The stub answers task_list by dropping the connection after half a second. The finally
        // block clears this so later tests get answers even if an assertion fails here.
        server.dropped = "apptask/task_list"
        try {
            main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_task
            // Running pending main-thread work first starts the cloud load, so it is still in
            // flight when the local tab is chosen.
            shadowOf(Looper.getMainLooper()).idle()
            main.findViewById<View>(R.id.tab_local).performClick()
            // The loads run as children of the fragment view's lifecycle job. Waiting for none to
            // remain means the dropped cloud load has failed and the local load has ended, and
            // only then is the list checked as still visible.
            val loads = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.viewLifecycleOwner.lifecycleScope.coroutineContext.job
            assertTrue(waitUntil { loads.children.none() })
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rv_tasks).visibility)

            main.findViewById<View>(R.id.tab_history).performClick()
            assertTrue(waitUntil { loads.children.none() })
            assertEquals(app.getString(R.string.network_error), main.findViewById<TextView>(R.id.tv_empty_hint).text.toString())

            // A second history load is started and the task tab is left at once. The wait uses a
            // condition that never holds, so the test only passes if nothing throws while the
            // orphaned load fails.
            main.findViewById<View>(R.id.tab_history).performClick()
            main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_home
            waitUntil(2) { false }
        } finally {
            server.dropped = null
        }
    }

    /**
     * Covers the two timed modes on task 201: preview shows a countdown dialog per number, and
     * auto dials straight away and reports each call.
     */
    @Test
    fun previewDialSkipsAndStopsThenAutoDialReportsAsAutoAndEndsWhenAllAreDialled() {
        val pending = pendingOnServer(201)
        assertTrue(pending.size >= 2)
        // An interval of 1 matches the one second the clock is advanced below. Turning the popup
        // off keeps after-call dialogs from mixing with the dial dialogs read through
        // latestDialog().
        app.prefs.setTaskDialInterval(201, 1)
        app.prefs.setTaskShowPopup(201, 0)
        app.prefs.dialMode = "preview"
        val screen = openTask(201, "三月老客户回访")
        val rv = screen.findViewById<RecyclerView>(R.id.rvNumbers)
        val auto = screen.findViewById<TextView>(R.id.btnAutoDial)
        assertTrue(waitUntil { rv.rows().size == pending.size })

        // Preview: the countdown dialog for the first pending number; skip it, the next one comes after the interval; stop there.
        auto.performClick()
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        screenshot(screen, "task-preview-dial")
        // The negative button skips the shown number, and its row is then expected to read "跳过".
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(waitUntil { rv.row(pending[0])?.texts()?.contains("跳过") == true })
        // The skipped number's dialog is kept so the next one can be told apart by identity, not
        // by content.
        val first = latestDialog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(waitUntil(5) { latestDialog() !== first && latestDialog().isShowing })
        // The neutral button stops preview dialing. The label returns to "预览拨号" and no ACTION_CALL
        // was started at all.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(waitUntil { auto.text == "预览拨号" })
        assertEquals(null, nextCall())

        // Auto: dials the next pending number at once; the call ends, is reported as an auto dial, and with nothing left auto dial stops.
        app.prefs.dialMode = "auto"
        auto.performClick()
        // pending[1] is expected because pending[0] was skipped during the preview run.
        assertTrue(waitUntil { nextCall() == pending[1] })
        // Off-hook followed by idle plays an answered call that hangs up. That ends the call, and
        // its report is expected with dial_mode 2, while the manual report in the last test uses
        // 1.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(waitUntil { synchronized(server.state) { server.state.calls.any { it.get("phone").asString == pending[1] && it.get("dial_mode").asInt == 2 } } })
        // Each poll advances the main looper 200 ms so delayed work can run, until both the label
        // reset and the "所有号码已拨完" toast are seen.
        assertTrue(waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); auto.text == "自动连拨" && ShadowToast.getTextOfLatestToast() == "所有号码已拨完" })
    }

    /** Leaving the numbers screen puts back the interval it replaced, unless the global one was changed meanwhile. */
    @Test
    fun leavingTheNumbersScreenKeepsAGlobalDialIntervalSetMeanwhile() {
        app.prefs.dialInterval = 5
        // With no task_id, opening and closing the screen must leave the global interval at 5.
        Robolectric.buildActivity(TaskNumberActivity::class.java, Intent(app, TaskNumberActivity::class.java)).create().destroy()
        assertEquals(5, app.prefs.dialInterval)
        app.prefs.setTaskDialInterval(202, 2)
        // While task 202's screen is open, its own interval of 2 stands in for the global value.
        // The wait gives the screen time to apply it.
        val screen = Robolectric.buildActivity(TaskNumberActivity::class.java, Intent(app, TaskNumberActivity::class.java).putExtra("task_id", 202)).setup()
        waitUntil(1) { false }
        assertEquals(2, app.prefs.dialInterval)
        app.prefs.dialInterval = 8  // saved on the global dial settings screen
        screen.pause().stop().destroy()
        assertEquals(8, app.prefs.dialInterval)
    }

    /**
     * Broadcasts a phone state change as the system would. The never-true wait gives the receiver
     * time to handle it.
     */
    private fun phoneState(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        waitUntil(1) { false }
    }

    /**
     * Dials task 202 by hand from the button and from a row, refreshes after a report sent outside
     * the UI, and saves per-task settings.
     */
    @Test
    fun taskNumbersDialManuallyFromARowAndSaveTaskSettings() {
        val pending = pendingOnServer(202)
        // With no cached rows the screen loads once, with its spinner; a cache left by another test would be shown and then
        // replaced by a background refresh, which could land after the dial below and show its number as pending again.
        runBlocking { app.database.taskNumberDao().clearTask(202) }
        val screen = openTask(202, "滨江新盘意向客户邀约")
        val rv = screen.findViewById<RecyclerView>(R.id.rvNumbers)
        // Waiting for the spinner too ensures the one load has finished before any row is used.
        assertTrue(waitUntil { rv.rows().size == pending.size && screen.findViewById<View>(R.id.progressBar).visibility == View.GONE })
        screenshot(screen, "task-numbers")
        assertEquals("待拨: ${pending.size}", screen.findViewById<TextView>(R.id.tvPendingCount).text)
        // A row without an intention, rebound to the first number (which has one), gets the area's margin back.
        val recycled = rv.getChildViewHolder(rv.row(pending[1])!!)
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(recycled, 0)
        assertTrue((recycled.itemView.findViewById<View>(R.id.tvArea).layoutParams as ViewGroup.MarginLayoutParams).marginStart > 0)

        // 手动拨号 dials the first pending number; the row's dial button dials that row.
        screen.findViewById<View>(R.id.btnManualDial).performClick()
        // The called count is checked before the call intent, and it counts each manual dial once:
        // 1, then 2.
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.tvCalledCount).text == "已拨: 1" })
        assertTrue(waitUntil { nextCall() == pending[0] })
        // Dialing pending[2] from its row skips pending[1], which the report below then marks as
        // called on the server.
        rv.row(pending[2])!!.findViewById<View>(R.id.btnDial).performClick()
        assertTrue(waitUntil { screen.findViewById<TextView>(R.id.tvCalledCount).text == "已拨: 2" })
        assertTrue(waitUntil { nextCall() == pending[2] })
        assertTrue(rv.row(pending[2])!!.texts().contains("已拨"))

        // A number the server has since taken as called (its report came in) no longer shows as pending after a pull to refresh.
        runBlocking { app.apiClient.service.reportCall(CallReportRequest(task_id = 202, customer_id = 0, phone = pending[1], call_time = System.currentTimeMillis() / 1000,
            connect_time = 0, duration = 0, status = 0, fail_reason = "busy", dial_mode = 1, sim_slot = 0, device_id = app.prefs.deviceId, local_task_name = "")) }
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(waitUntil { !swipe.isRefreshing })
        // Extra time after the spinner stops lets the refreshed list rebind. orEmpty() lets the
        // check pass whether the row is gone or just no longer shows "待拨".
        waitUntil(2) { false }
        assertFalse(rv.row(pending[1])?.texts().orEmpty().contains("待拨"))

        // Task settings: interval and popup are kept per task and sent to the server.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_task_settings, 0)
        // The settings dialog opened from the toolbar menu item.
        val d = latestDialog()
        d.findViewById<EditText>(R.id.et_task_interval)!!.setText("3")
        d.findViewById<Switch>(R.id.sw_task_popup)!!.isChecked = false
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving writes the per-task interval and popup locally, turns showReportAfterCall off to
        // follow the popup switch, and sends the interval to the server.
        assertTrue(waitUntil { app.prefs.getTaskDialInterval(202) == 3 })
        assertEquals(0, app.prefs.getTaskShowPopup(202))
        assertFalse(app.prefs.showReportAfterCall)
        assertTrue(waitUntil { synchronized(server.state) { server.state.taskSettings[202]?.get("dial_interval")?.asInt == 3 } })
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_task_settings, 0)
        // The neutral button leads on to the global dial settings screen.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil(1) { false }
        assertEquals("cn.dranorel.caller.ui.settings.DialSettingsActivity", nextStarted()!!.component!!.className)

        // A finished task keeps both dial buttons off.
        val done = openTask(203, "双十一活动通知", 3)
        assertFalse(done.findViewById<View>(R.id.btnManualDial).isEnabled)
        assertFalse(done.findViewById<View>(R.id.btnAutoDial).isEnabled)
    }
}
