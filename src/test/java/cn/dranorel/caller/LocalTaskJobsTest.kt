/*
 * Exercises local tasks end to end: creating them, the detail screen's status buttons with manual
 * and auto dialling, and adding customers by hand, from contacts, and from pasted text or picked
 * csv and xlsx files. It also checks the task tab's counters and lists. taskWith seeds tasks and
 * customers straight into the Room database, and screens are opened with the same intents the app
 * uses. Contacts, call log rows and picked files come from providers and input streams registered
 * on Robolectric's content resolver. Started intents are read off the nextStarted queue by
 * startedOf and dialled, and auto-dial timing is checked by moving the main looper's clock.
 */
package cn.dranorel.caller

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.data.local.entity.LocalCustomer
import cn.dranorel.caller.data.local.entity.LocalTask
import cn.dranorel.caller.service.CallManager
import cn.dranorel.caller.ui.call.CallReportActivity
import cn.dranorel.caller.ui.localtask.AddCustomerActivity
import cn.dranorel.caller.ui.localtask.BatchImportActivity
import cn.dranorel.caller.ui.localtask.CreateLocalTaskActivity
import cn.dranorel.caller.ui.localtask.ImportContactsActivity
import cn.dranorel.caller.ui.localtask.LocalTaskDetailActivity
import cn.dranorel.caller.ui.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Issue 8: local tasks and their customers, run from the task tab and the local task screen, with
 * contacts, call log and picked files served by Robolectric's content resolver from rows made here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalTaskJobsTest : AppTest() {

    /**
     * A getter, so each use reads app.database again instead of holding one instance.
     */
    private val db get() = app.database

    @Before
    fun phoneReady() {
        // Runs before every test, so dialling and contact reads are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS)
        // The agent's dialling hours, as the settings screen stores them: all day.
        app.prefs.callTimeStart = "00:00"
        app.prefs.callTimeEnd = "23:59"
    }

    /** The call state is the app's own singleton: leave no local dial behind for the next test. */
    @After
    fun hangUp() = CallManager.clearCurrent()

    // ---------- jobs ----------

    @Test
    fun createsALocalTaskThatTheLocalTabLists() {
        // Starting from the task tab means the create button is pressed on the same screen that
        // later lists the task.
        val main = openTaskTab()
        main.findViewById<View>(R.id.btn_create_local).performClick()
        val create: CreateLocalTaskActivity = launch(startedOf(CreateLocalTaskActivity::class.java))
        // A name made only of spaces counts as empty. The screen toasts and stays open.
        create.findViewById<EditText>(R.id.et_task_name).setText("   ")
        create.findViewById<View>(R.id.btn_create).performClick()
        assertEquals("请输入任务名称", ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)

        create.findViewById<EditText>(R.id.et_task_name).setText("四月新客回访")
        create.findViewById<View>(R.id.btn_create).performClick()
        // The create button is disabled straight after the click, before the insert finishes, so a
        // second tap cannot create a second task.
        assertFalse(create.findViewById<View>(R.id.btn_create).isEnabled)
        assertTrue(waitUntil { create.isFinishing })
        // Checks the database directly, apart from what any screen shows.
        assertTrue(runBlocking { db.localTaskDao().getAll() }.any { it.taskName == "四月新客回访" })

        main.findViewById<View>(R.id.tab_local).performClick()
        // The local tab lists a local task by its name with a prefix in front.
        assertTrue(waitUntil { rowTexts(main, R.id.tv_task_name).contains("[本地] 四月新客回访") })
    }

    @Test
    fun detailControlsStatusListsCustomersAndDials() {
        // Seeds three customers, only the first of them with a name.
        val id = taskWith("三号楼回访", "13900001111" to "张三", "13900002222" to "", "13900003333" to "")
        val detail = openDetail(id, "三号楼回访")
        // Waits for both the total and the three rows, so later row indexes are valid.
        assertTrue(waitUntil { text(detail, R.id.tv_stat_total) == "总数: 3" && rowTexts(detail, R.id.tv_phone).size == 3 })
        assertEquals("状态: 待开始", text(detail, R.id.tv_task_status))
        // Manual dial stays disabled until the task is started.
        assertFalse(detail.findViewById<Button>(R.id.btn_manual_dial).isEnabled)

        detail.findViewById<View>(R.id.btn_task_start).performClick()
        // Starting the task writes status 1 and enables manual dial.
        assertTrue(waitUntil { task(id).status == 1 && detail.findViewById<Button>(R.id.btn_manual_dial).isEnabled })
        screenshot(detail, "local-detail")
        detail.findViewById<View>(R.id.btn_manual_dial).performClick()
        // Manual dial calls the first customer in creation order.
        assertTrue(waitUntil { dialled() == "tel:13900001111" })

        // Long-press: skip the second, delete the third.
        chooseOnLongPress(detail, 1, "跳过")
        // Skipping the second customer raises the skipped counter to 1.
        assertTrue(waitUntil { text(detail, R.id.tv_stat_skipped) == "跳过: 1" })
        chooseOnLongPress(detail, 2, "删除")
        // Deleting the third customer lowers both the on-screen total and the task's stored
        // totalCount from 3 to 2.
        assertTrue(waitUntil { text(detail, R.id.tv_stat_total) == "总数: 2" && task(id).totalCount == 2 })
        // Of the two customers left, the skipped one is not counted as pending, which leaves 1.
        assertEquals("待拨: 1", text(detail, R.id.tv_stat_pending))

        // A short click on a row opens the customer detail screen with that customer's phone and
        // name.
        rows(detail)[0].performClick()
        val open = startedOf(cn.dranorel.caller.ui.customer.CustomerDetailActivity::class.java)
        assertEquals("13900001111", open.getStringExtra("phone"))
        assertEquals("张三", open.getStringExtra("customer_name"))

        detail.findViewById<View>(R.id.btn_task_pause).performClick()
        // Pausing writes status 2, and the start button is relabelled as a resume button.
        assertTrue(waitUntil { task(id).status == 2 && text(detail, R.id.tv_task_status) == "状态: 暂停" })
        assertEquals("继续", text(detail, R.id.btn_task_start))
        detail.findViewById<View>(R.id.btn_task_finish).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { task(id).status == 3 && text(detail, R.id.tv_task_status) == "状态: 已完成" })
        // The finish button is hidden once the task is finished.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_task_finish).visibility)
    }

    @Test
    fun autoDialCallsEachPendingCustomerAtTheDialInterval() {
        val id = taskWith("自动拨号", "13900001111" to "", "13900002222" to "")
        // Sets status 1 in the database, so the task is already started without a click.
        runBlocking { db.localTaskDao().updateStatus(id, 1) }
        // Sets the interval between auto dials to 3 s.
        app.prefs.dialInterval = 3
        val detail = openDetail(id, "自动拨号")
        assertTrue(waitUntil { detail.findViewById<Button>(R.id.btn_auto_dial).isEnabled && rows(detail).size == 2 })

        detail.findViewById<View>(R.id.btn_auto_dial).performClick()
        assertTrue(waitUntil { dialled() == "tel:13900001111" })
        assertEquals(app.getString(R.string.stop_auto_dial), text(detail, R.id.btn_auto_dial))
        // With the looper's clock moved 2 s, under the 3 s interval, no second call has been
        // placed yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(null, dialled())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One more second brings the total to 3 s, and the second number is dialled.
        assertTrue(waitUntil { dialled() == "tel:13900002222" })
        // Another 3 s with no pending customer left ends the run with a toast, and the button
        // label returns to the start-auto text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("所有号码已拨完", ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.auto_dial), text(detail, R.id.btn_auto_dial))
    }

    /** Manual dial stays off through an auto-dial run, and pausing the task ends the run. */
    @Test
    fun pausingTheTaskEndsAutoDialAndManualDialStaysOff() {
        val id = taskWith("自动暂停", "13900001111" to "", "13900002222" to "")
        runBlocking { db.localTaskDao().updateStatus(id, 1) }
        app.prefs.dialInterval = 3
        // Built through a controller, so the test can drive pause and resume itself.
        val screen = Robolectric.buildActivity(LocalTaskDetailActivity::class.java,
            Intent(app, LocalTaskDetailActivity::class.java).putExtra("local_task_id", id)).setup()
        val detail = screen.get()
        val manual = detail.findViewById<Button>(R.id.btn_manual_dial)
        assertTrue(waitUntil { manual.isEnabled && rows(detail).size == 2 })
        detail.findViewById<View>(R.id.btn_auto_dial).performClick()
        assertTrue(waitUntil { dialled() == "tel:13900001111" })
        // Back from the call screen: the status redraw leaves manual dial off while the run goes on.
        screen.pause().resume()
        waitUntil(1) { false }
        assertFalse(manual.isEnabled)

        detail.findViewById<View>(R.id.btn_task_pause).performClick()
        // Pausing the task ends the run at once: manual dial is still off and the button is back
        // to its start-auto label.
        assertFalse(manual.isEnabled)
        assertEquals(app.getString(R.string.auto_dial), text(detail, R.id.btn_auto_dial))
        assertTrue(waitUntil { text(detail, R.id.tv_task_status) == "状态: 暂停" })
        // Three seconds is one full interval, and no further call is placed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, dialled())
    }

    @Test
    fun addsCustomersByHandAndRefusesANumberAlreadyInTheTask() {
        val id = taskWith("手工添加")
        val add: AddCustomerActivity = openFromDetail(id, R.id.btn_add_customer)
        // A number typed with dashes is accepted and stored without them.
        fill(add, "139-0000-4444", "赵六")
        add.findViewById<View>(R.id.btn_add_continue).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "添加成功" })
        // Add-and-continue clears the phone field and keeps the screen open.
        assertEquals("", text(add, R.id.et_phone))
        assertFalse(add.isFinishing)

        fill(add, "13900004444", "")
        add.findViewById<View>(R.id.btn_add).performClick()
        // The digits are the same as the stored number once the dashes are gone, so the add is
        // refused as a duplicate.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "该号码已在此任务中" })
        fill(add, "123456", "")
        add.findViewById<View>(R.id.btn_add).performClick()
        // A number that is too short is refused right away with a toast, without waiting on the
        // database.
        assertEquals("请输入正确的号码", ShadowToast.getTextOfLatestToast())

        fill(add, "13900005555", "")
        add.findViewById<View>(R.id.btn_add).performClick()
        assertTrue(waitUntil { add.isFinishing })
        // Customers are stored in the order added, with the dashes stripped and the name left
        // empty when none was entered.
        assertEquals(listOf("13900004444" to "赵六", "13900005555" to ""), customers(id).map { it.phone to it.name })
        assertEquals(2, task(id).totalCount)
    }

    @Test
    fun importsSelectedContacts() {
        // Four contact rows: a plain number, one with a country prefix, one too short, and one
        // with the same digits as the first written with spaces.
        rowsProvider(ContactsContract.AUTHORITY, arrayOf("display_name", "data1"),
            arrayOf("李四", "13900007777"), arrayOf("王五", "+86 139-0000-6666"),
            arrayOf("短号", "12345"), arrayOf("王五二", "139 0000 7777"))
        val id = taskWith("通讯录", "13900007777" to "")
        val import: ImportContactsActivity = openFromDetail(id, R.id.btn_import_contacts)
        // Only two contacts are listed. The short number is dropped, and the spaced number is
        // merged into the first because its digits match.
        assertEquals("共 2 个联系人", text(import, R.id.tv_count))
        val list = import.findViewById<ListView>(R.id.lv_contacts)
        // Clicking position 1 selects one contact.
        list.performItemClick(null, 1, 1)
        assertEquals("导入选中 (1)", text(import, R.id.btn_import))
        import.findViewById<View>(R.id.btn_select_all).performClick()
        // Select all raises the selection to two.
        assertEquals("导入选中 (2)", text(import, R.id.btn_import))

        import.findViewById<View>(R.id.btn_import).performClick()
        // The import button is disabled at once, so the import cannot start twice.
        assertFalse(import.findViewById<View>(R.id.btn_import).isEnabled)
        assertTrue(waitUntil { import.isFinishing })
        // One of the two selected numbers is already in the task, so one is imported and one is
        // skipped as a duplicate.
        assertEquals("导入成功 1 个，跳过重复 1 个", ShadowToast.getTextOfLatestToast())
        // The country-prefixed number is stored with its plus sign, spaces and dashes removed, but
        // with the 86 kept.
        assertEquals(listOf("13900007777" to "", "8613900006666" to "王五"), customers(id).map { it.phone to it.name })
    }

    @Test
    fun batchImportsPastedNumbersSkippingDuplicatesAndInvalidLines() {
        val id = taskWith("批量", "13900002222" to "")
        val batch: BatchImportActivity = openFromDetail(id, R.id.btn_batch_import)
        batch.findViewById<EditText>(R.id.et_numbers)
            .setText("13900001111\n13900001111, 139-0000-2222；12345\nabc\n(0571)8888-9999")
        // Three numbers are recognised: the repeated number counts once, the dashed number is
        // normalised, and the landline keeps its area code, 057188889999, while the short and
        // letter entries are dropped.
        assertEquals("识别到 3 个号码", text(batch, R.id.tv_preview))
        batch.findViewById<View>(R.id.btn_import).performClick()
        assertTrue(waitUntil { batch.isFinishing })
        // The dashed number is already in the task, so two are imported and one is skipped.
        assertEquals("导入成功 2 个，跳过重复 1 个", ShadowToast.getTextOfLatestToast())
        // The existing customer comes first, then the new numbers in pasted order.
        assertEquals(listOf("13900002222", "13900001111", "057188889999"), customers(id).map { it.phone })
        assertEquals(3, task(id).totalCount)
    }

    /** Task status and dialling drive the counters and which tab lists the task. */
    @Test
    fun countersAndTabsFollowDiallingAndStatus() {
        val id = taskWith("跟进中", "13900001111" to "")
        val detail = openDetail(id, "跟进中")
        detail.findViewById<View>(R.id.btn_task_start).performClick()
        // The row count ensures the customer list has loaded before dialling.
        assertTrue(waitUntil { detail.findViewById<Button>(R.id.btn_manual_dial).isEnabled && rows(detail).size == 1 })

        // A started task stays on the local tab (status 1, written by the detail screen).
        val main = openTaskTab()
        main.findViewById<View>(R.id.tab_local).performClick()
        // Starting the task from the detail screen writes status 1, and the local tab shows it as
        // in progress.
        assertTrue(waitUntil(5) { taskRow(main, "跟进中", R.id.tv_status) == "进行中" })

        // Dial; the phone goes off-hook, then idle, and the call log holds a 35 s outgoing call.
        detail.findViewById<View>(R.id.btn_manual_dial).performClick()
        assertTrue(waitUntil { dialled() == "tel:13900001111" })
        // The call log row is registered before the phone goes idle, so the app finds the 35 s
        // call when it reads the log after the call.
        rowsProvider(CallLog.AUTHORITY, arrayOf("number", "duration", "date"),
            arrayOf("13900001111", 35, System.currentTimeMillis()))
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        // The after-call report opens once the call is written down.
        assertTrue(waitUntil { nextStarted()?.component?.className == CallReportActivity::class.java.name })
        assertEquals(1, customers(id)[0].status)
        // A call with a 35 s duration counts as both called and connected.
        assertEquals(1 to 1, task(id).let { it.calledCount to it.connectedCount })

        main.findViewById<View>(R.id.tab_history).performClick()
        // Switching away and back makes the local tab load again and show the new counters.
        main.findViewById<View>(R.id.tab_local).performClick()
        assertTrue(waitUntil(5) { taskRow(main, "跟进中", R.id.tv_called) == "已拨: 1" })
        assertEquals("接通: 1", taskRow(main, "跟进中", R.id.tv_connected))

        // Finished: gone from the local tab, listed in history.
        detail.findViewById<View>(R.id.btn_task_finish).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { task(id).status == 3 })
        main.findViewById<View>(R.id.tab_history).performClick()
        assertTrue(waitUntil { taskRow(main, "跟进中", R.id.tv_status) == "已完成" })
        main.findViewById<View>(R.id.tab_local).performClick()
        // Once the task is finished, no row on the local tab shows it, so taskRow returns null.
        assertTrue(waitUntil { taskRow(main, "跟进中", R.id.tv_status) == null })
    }

    /** Files picked with OpenDocument: csv text and an xlsx's first column; more than 5,000 numbers are refused. */
    @Test
    fun batchImportReadsCsvAndXlsxAndCapsAt5000() {
        val id = taskWith("文件导入")
        val batch: BatchImportActivity = openFromDetail(id, R.id.btn_batch_import)
        val numbers = batch.findViewById<EditText>(R.id.et_numbers)

        // The range 0..5000 is inclusive, giving 5001 distinct numbers, one over the cap.
        numbers.setText((0..5000).joinToString("\n") { (13900000000L + it).toString() })
        assertEquals("识别到 5001 个号码（超出上限5000）", text(batch, R.id.tv_preview))
        batch.findViewById<View>(R.id.btn_import).performClick()
        assertEquals("最多支持5000个号码，当前5001个", ShadowToast.getTextOfLatestToast())
        // The import is refused with a toast, and the screen stays open.
        assertFalse(batch.isFinishing)

        // The csv header row holds no valid number, so only the two numbers below it are
        // recognised, the dashed one included.
        pick(batch, "numbers.csv", "姓名,电话\n张三,13900008888\n李四,139-0000-9999\n".toByteArray())
        assertEquals("文件已加载，识别到 2 个号码", text(batch, R.id.tv_file_info))
        // A csv under the legacy Excel name is read as text; a legacy binary .xls or a broken sheet fails aloud.
        pick(batch, "export.xls", "张三,13900008888\n".toByteArray())
        assertEquals("文件已加载，识别到 1 个号码", text(batch, R.id.tv_file_info))
        pick(batch, "old.xls", byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0, 0, 0, 0))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件读取失败"))
        // This sheet's XML leaves its row unclosed, so reading fails. The text field keeps what
        // the previous file put there.
        pick(batch, "broken.xlsx", xlsx(listOf(), "<row><c><v>13900010000</v></c>"))
        assertEquals("张三,13900008888\n", numbers.text.toString())
        // Shared strings count per item: an empty one and one of two text runs.
        pick(batch, "runs.xlsx", xlsx(listOf("", "<r><t>139-0002-</t></r><r><t>0002</t></r>", "13900020003"),
            "<row><c t=\"s\"><v>1</v></c></row><row><c t=\"s\"><v>2</v></c></row>"))
        assertEquals("139-0002-0002\n13900020003\n", numbers.text.toString())

        // Only the first column is read. The header and the number in row three come from shared
        // strings 0 and 1, the plain value comes from row two, and the second column is ignored.
        pick(batch, "numbers.xlsx", xlsx(listOf("电话", "139-0001-0001"),
            "<row><c t=\"s\"><v>0</v></c><c><v>13800000000</v></c></row>" +
            "<row><c><v>13900010000</v></c><c><v>13800000001</v></c></row>" +
            "<row><c t=\"s\"><v>1</v></c></row>"))
        // The header is not a number, so two numbers are recognised out of the three lines.
        assertEquals("文件已加载，识别到 2 个号码", text(batch, R.id.tv_file_info))
        assertEquals("电话\n13900010000\n139-0001-0001\n", numbers.text.toString())
        batch.findViewById<View>(R.id.btn_import).performClick()
        assertTrue(waitUntil { batch.isFinishing })
        // The dashed shared string is imported as 13900010001 after normalisation.
        assertEquals(listOf("13900010000", "13900010001"), customers(id).map { it.phone })
    }

    // ---------- helpers ----------

    private fun task(id: Int) = runBlocking { db.localTaskDao().getById(id)!! }
    private fun customers(id: Int) = runBlocking { db.localCustomerDao().getByTaskId(id) }

    /**
     * Inserts the task and then its customers, with createdAt 1000 plus the index so that creation
     * order is fixed. refreshTotalCount then sets the stored total, and the function returns the
     * new id.
     */
    private fun taskWith(name: String, vararg people: Pair<String, String>): Int = runBlocking {
        val id = db.localTaskDao().insert(LocalTask(taskName = name)).toInt()
        people.forEachIndexed { i, (phone, who) ->
            db.localCustomerDao().insert(LocalCustomer(localTaskId = id, phone = phone, name = who, createdAt = 1000L + i))
        }
        db.localTaskDao().refreshTotalCount(id)
        id
    }

    /** Signs in, opens the main screen and its task tab, as the bottom bar does. */
    private fun openTaskTab(): MainActivity {
        signIn()
        val main: MainActivity = launch(Intent(app, MainActivity::class.java))
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_task
        // The tab_local view exists only once the task tab's fragment has its view.
        assertTrue(waitUntil { main.findViewById<View>(R.id.tab_local) != null })
        return main
    }

    /** The detail screen, started as the task tab starts it. */
    private fun openDetail(id: Int, name: String): LocalTaskDetailActivity =
        launch(Intent(app, LocalTaskDetailActivity::class.java).putExtra("local_task_id", id).putExtra("task_name", name))

    /**
     * Opens the detail screen with a fixed name, presses the given button and launches whatever it
     * started. The screen type comes from the call site's type argument.
     */
    private fun <T : Activity> openFromDetail(id: Int, button: Int): T {
        val detail = openDetail(id, "任务")
        detail.findViewById<View>(button).performClick()
        return launch(nextStarted()!!)
    }

    /**
     * Discards started intents until one targets cls. When the queue runs out first,
     * nextStarted()!! throws.
     */
    private fun startedOf(cls: Class<*>): Intent {
        while (true) {
            val next = nextStarted()!!
            if (next.component?.className == cls.name) return next
        }
    }

    /** The number of the next call the app placed, or null. */
    private fun dialled(): String? {
        // Skips starts that are not calls and returns the number URI of the first call, or null
        // once the queue is empty.
        while (true) {
            val next = nextStarted() ?: return null
            if (next.action == Intent.ACTION_CALL) return next.dataString
        }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun fill(a: Activity, phone: String, name: String) {
        a.findViewById<EditText>(R.id.et_phone).setText(phone)
        a.findViewById<EditText>(R.id.et_name).setText(name)
    }

    /** The laid-out rows of the screen's list. */
    private fun rows(a: Activity): List<View> {
        // The main screen's list is the task list; any other screen's list is its customer list.
        val rv = a.findViewById<RecyclerView>(if (a is MainActivity) R.id.rv_tasks else R.id.rv_customers)
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 1400)
        // A hidden list, for example one replaced by an empty view, counts as having no rows.
        if (rv.visibility != View.VISIBLE) return emptyList()
        // Reads the laid-out children rather than adapter positions, so only rows that fit in the
        // 1400 px area are returned.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun rowTexts(a: Activity, id: Int) = rows(a).map { it.findViewById<TextView>(id).text.toString() }

    /** A view's text in the task tab's row of the local task [name], or null if no row shows it. */
    private fun taskRow(main: MainActivity, name: String, id: Int) =
        rows(main).firstOrNull { it.findViewById<TextView>(R.id.tv_task_name).text == "[本地] $name" }
            ?.findViewById<TextView>(id)?.text?.toString()

    private fun chooseOnLongPress(a: Activity, row: Int, option: String) {
        rows(a)[row].performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Finds the option by its label in the long-press dialog's list and clicks it. first()
        // fails if no option has that label.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == option }
        list.performItemClick(null, at, at.toLong())
    }

    private fun phoneState(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        // Runs the main looper until it is idle, so the app's receiver handles the broadcast
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Serves [rows] under [authority], as the phone's contacts or call log provider would. */
    private fun rowsProvider(authority: String, columns: Array<String>, vararg rows: Array<Any>) {
        // Every query ignores its projection, selection and sort order and returns all rows in a
        // new cursor. Inserts, deletes and updates change nothing.
        ShadowContentResolver.registerProviderInternal(authority, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                MatrixCursor(columns).apply { rows.forEach { addRow(it) } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
    }

    /** Answers the screen's OpenDocument request with a document holding [bytes]. */
    private fun pick(a: BatchImportActivity, name: String, bytes: ByteArray) {
        a.findViewById<View>(R.id.btn_pick_file).performClick()
        // The pick button has to request ACTION_OPEN_DOCUMENT for a result; the answer is
        // delivered through that request.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://picked.documents/$name")
        // Each file gets its own content URI from its name, with a stream holding its bytes.
        shadowOf(a.contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Idles the looper, so the screen finishes reading the file before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A one-sheet workbook: shared strings and the sheet's rows. */
    private fun xlsx(shared: List<String>, rowsXml: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Writes three entries into the zip: content types, shared strings and a single sheet.
        ZipOutputStream(out).use { zip ->
            fun put(name: String, xml: String) { zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()); zip.closeEntry() }
            put("[Content_Types].xml", "<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>")
            put("xl/sharedStrings.xml", "<?xml version=\"1.0\"?><sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">" +
                shared.joinToString("") { if (it.startsWith("<r>")) "<si>$it</si>" else "<si><t>$it</t></si>" } + "</sst>")
            put("xl/worksheets/sheet1.xml", "<?xml version=\"1.0\"?><worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>" +
                rowsXml + "</sheetData></worksheet>")
        }
        return out.toByteArray()
    }
}
