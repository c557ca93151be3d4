/*
 * Exercises the call-log marking screen, the number detail screen and PhoneLocation under
 * Robolectric. Before each test, phone() registers TestCallLogProvider on the call-log authority,
 * and calls() fills it with rows. Each test launches a screen and polls with waitUntil until the
 * asynchronous mark and identity loads reach the views. Marks are made through the real dialog via
 * markWith. The results are checked on the rows, in UserMarkStore and MarkCache, and in the
 * requests and reports the test server recorded.
 */
package cn.dranorel.caller

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.CallLog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.ui.calllog.CallLogMarkActivity
import cn.dranorel.caller.ui.calllog.NumberDetailActivity
import cn.dranorel.caller.ui.main.MainActivity
import cn.dranorel.caller.util.MarkCache
import cn.dranorel.caller.util.UserMarkStore
import cn.dranorel.caller.util.location.PhoneLocation
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * The phone's call log, as rows a test makes: a provider on the call_log authority over an in-memory table.
 * Like the platform's provider it takes strict SQL only (no LIMIT in the sort order) and a "limit" URI parameter.
 */
class TestCallLogProvider : ContentProvider() {
    /**
     * The table lives only in this in-memory database, which is created in onCreate when
     * Robolectric sets the provider up.
     */
    private lateinit var db: SQLiteDatabase
    override fun onCreate(): Boolean {
        // A null path makes SQLite keep the database in memory, so nothing is written to disk.
        db = SQLiteDatabase.create(null)
        // The column names match the CallLog.Calls constants that calls() writes. Because columns
        // are strict, these five are the only ones a query may name.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER)")
        return true
    }
    /**
     * With strict grammar, a sort order such as "date DESC LIMIT 50" is rejected; a limit only
     * works through the "limit" URI parameter, which becomes the builder's limit argument. With
     * strict columns, any projection entry outside the identity map throws. A null projection
     * returns all five columns.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = SQLiteQueryBuilder().apply {
        tables = "calls"; isStrictGrammar = true; isStrictColumns = true
        projectionMap = listOf("_id", "number", "type", "date", "duration").associateWith { it }
    }.query(db, p, s, a, null, null, o, uri.getQueryParameter("limit"))
    /**
     * db.insert returns the new row id, which is appended to the URI; on failure it returns -1,
     * and that is appended unchanged.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("calls", null, v))
    override fun getType(uri: Uri): String? = null
    /**
     * Nothing in these tests updates or deletes rows, so update and delete report zero rows
     * changed.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/** Issue 10: call-log marking, number detail and number location, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class CallLogJobsTest : AppTest() {

    @Before
    fun phone() {
        // The permission is granted before any screen reads the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // Registering under CallLog.AUTHORITY makes CallLog.Calls.CONTENT_URI resolve to this
        // provider for both inserts and the screens' queries.
        Robolectric.setupContentProvider(TestCallLogProvider::class.java, CallLog.AUTHORITY)
        // MarkCache is process-wide, so it is cleared here; otherwise marks cached by an earlier
        // test would spare the server requests that the chunk-count test expects.
        MarkCache.clear()
        signIn()
    }

    /** Adds call rows (number, type, seconds), newest first. */
    private fun calls(vararg rows: Triple<String?, Int, Long>) = rows.forEachIndexed { i, (num, type, dur) ->
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            // NUMBER may be null or blank; the first test inserts " " to show that such a row is
            // not listed.
            put(CallLog.Calls.NUMBER, num); put(CallLog.Calls.TYPE, type)
            // Row i is dated i minutes before now. For example, the third row is 120000 ms older,
            // so newest-first ordering lists rows in argument order.
            put(CallLog.Calls.DATE, System.currentTimeMillis() - i * 60_000L); put(CallLog.Calls.DURATION, dur)
        })
    }

    /**
     * Only children that are currently laid out are returned, not the whole list. This is why the
     * long-list test scrolls before looking for the last number.
     */
    private fun rows(a: Activity): List<View> = a.findViewById<RecyclerView>(R.id.rv_call_log).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    /**
     * Matches on the shown text, which can differ from the stored number: "+8613868023456" is
     * shown as "13868023456".
     */
    private fun rowsOf(a: Activity, phone: String) = rows(a).filter { it.findViewById<TextView>(R.id.tv_phone).text == phone }
    /**
     * A hidden tag reads as "", so an unmarked row compares equal to an empty string.
     */
    private fun tag(row: View) = row.findViewById<TextView>(R.id.tv_mark_tag).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** The mark dialog now showing: picks the chip whose text ends with [label] (and types [custom]), then confirms. */
    private fun markWith(label: String, custom: String? = null) {
        // This takes the latest dialog, so it must run straight after the click that opened the
        // mark dialog.
        val d = ShadowDialog.getLatestDialog()
        // Chips are gathered from the spam, service, enterprise and custom groups in that order.
        // The first chip whose text ends with the label wins, so a label that is a suffix of an
        // earlier chip picks that earlier chip.
        val chips = listOf(R.id.chip_group_spam, R.id.chip_group_service, R.id.chip_group_enterprise, R.id.chip_group_custom)
            .flatMap { id -> d.findViewById<ChipGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as Chip } } }
        chips.first { it.text.endsWith(label) }.performClick()
        // The custom text is typed after the chip is clicked and before confirm.
        custom?.let { d.findViewById<EditText>(R.id.et_custom_label).setText(it) }
        d.findViewById<Button>(R.id.btn_confirm).performClick()
    }

    /**
     * The !! throws if nothing was copied. Otherwise this returns the text of the clip's first
     * item.
     */
    private fun clip() = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun homeToolListsTheCallLogWithEachNumbersMark() {
        // Starting from false lets the final wait show that opening the screen pulls
        // allow_custom_mark from the server's dial rules.
        app.prefs.allowCustomMark = false
        // A mark the user saved locally supplies the tag for 13911112222.
        UserMarkStore.save("13911112222", "房产中介", "low")
        // Seven rows go in. The blank number is dropped and the repeated 17150321876 keeps both
        // its rows, which gives the six rows asserted below.
        calls(Triple("17150321876", CallLog.Calls.INCOMING_TYPE, 125), Triple("+8613868023456", CallLog.Calls.OUTGOING_TYPE, 30),
            Triple("10086", CallLog.Calls.OUTGOING_TYPE, 0), Triple("13911112222", CallLog.Calls.MISSED_TYPE, 0),
            Triple(" ", CallLog.Calls.MISSED_TYPE, 0), Triple("13922223333", CallLog.Calls.INCOMING_TYPE, 8),
            Triple("17150321876", CallLog.Calls.MISSED_TYPE, 0))

        val main = launch<MainActivity>(Intent(app, MainActivity::class.java))
        main.findViewById<View>(R.id.btn_tool_calllog).performClick()
        // Started intents are drained until the call-log screen's intent appears. The sequence
        // ends at null, so first() throws if that screen was never started.
        val intent = generateSequence { nextStarted() }.first { it.component?.className == CallLogMarkActivity::class.java.name }
        val screen = launch<CallLogMarkActivity>(intent)

        // The row count and the server marks both arrive asynchronously, so the test waits for
        // both before comparing the lists.
        assertTrue(waitUntil { rowsOf(screen, "17150321876").all { tag(it) == "诈骗电话" } && rows(screen).size == 6 })
        assertEquals(listOf("17150321876", "13868023456", "10086", "13911112222", "13922223333", "17150321876"),
            rows(screen).map { text(it, R.id.tv_phone) })
        assertEquals(listOf("诈骗电话", "快递外卖", "中国移动客服", "房产中介", "", "诈骗电话"), rows(screen).map { tag(it) })
        // 125 seconds is 2 minutes 5 seconds, so the duration reads "2:05".
        assertEquals("2:05", text(rows(screen)[0], R.id.tv_duration))
        assertTrue(waitUntil { app.prefs.allowCustomMark })
        screenshot(screen, "calllog-mark")
    }

    @Test
    fun marksOneNumberThenSeveralAndTheRowMenuActs() {
        calls(Triple("13733334444", CallLog.Calls.INCOMING_TYPE, 20), Triple("13744445555", CallLog.Calls.INCOMING_TYPE, 0),
            Triple("13755556666", CallLog.Calls.OUTGOING_TYPE, 61))
        // The mark_phone extra makes the screen open the mark dialog for that number at once; the
        // hint shows the number.
        val screen = launch<CallLogMarkActivity>(Intent(app, CallLogMarkActivity::class.java).putExtra("mark_phone", "13733334444"))
        assertEquals("13733334444", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_phone_hint).text)
        assertTrue(waitUntil { rows(screen).size == 3 })

        markWith("骚扰电话")
        assertTrue(waitUntil { toast() == "已标记「骚扰电话」✓" })
        assertEquals("骚扰电话", tag(rowsOf(screen, "13733334444")[0]))
        // Besides the label, the local store records the risk "medium" for this chip.
        assertEquals("medium", UserMarkStore.get("13733334444")!!.risk)
        assertEquals("骚扰电话", server.state.markOf("13733334444")!!.get("mark").asString)
        // Once a row is marked, its single-mark button stops taking clicks.
        assertFalse(rowsOf(screen, "13733334444")[0].findViewById<View>(R.id.btn_mark_single).isClickable)

        // Clicking the body of a row adds it to the selection that tv_selected_count reports.
        rowsOf(screen, "13744445555")[0].performClick()
        rowsOf(screen, "13755556666")[0].performClick()
        assertEquals("已选 2", text(screen.window.decorView, R.id.tv_selected_count))
        screen.findViewById<View>(R.id.btn_batch_mark).performClick()
        assertEquals("2 个号码", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_phone_hint).text)
        // Choosing the custom chip uses the typed text as the label for both selected numbers.
        markWith("自定义", "保险推销")
        assertTrue(waitUntil { toast() == "已成功标记 2 个「保险推销」✓" })
        // The first row keeps its earlier mark, and the two selected rows take the new one.
        assertEquals(listOf("骚扰电话", "保险推销", "保险推销"), rows(screen).map { tag(it) })
        assertEquals("保险推销", server.state.markOf("13755556666")!!.get("mark").asString)
        assertFalse(screen.findViewById<View>(R.id.btn_batch_mark).isEnabled)

        val row = rowsOf(screen, "13755556666")[0]
        // Each call long-clicks the row again, invokes the popup's listener directly with the item
        // id, and returns the next started intent. The assertions show item 1 calls, 2 sends an
        // SMS, 3 copies and 4 opens the detail screen.
        fun menu(item: Int): Intent? {
            row.performLongClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            return nextStarted()
        }
        menu(1)!!.let { assertEquals(Intent.ACTION_CALL to "tel:13755556666", it.action to it.dataString) }
        menu(2)!!.let { assertEquals(Intent.ACTION_SENDTO to "smsto:13755556666", it.action to it.dataString) }
        // Copying starts no activity, so menu(3) gives null; the copy is checked on the clipboard
        // instead.
        assertNull(menu(3))
        assertEquals("13755556666", clip())
        menu(4)!!.let { assertEquals(NumberDetailActivity::class.java.name to "13755556666", it.component!!.className to it.getStringExtra("phone")) }
    }

    @Test
    fun numberDetailShowsItsMarkItsCallsAndActs() {
        calls(Triple("17150321876", CallLog.Calls.INCOMING_TYPE, 125), Triple("13800001111", CallLog.Calls.OUTGOING_TYPE, 9),
            Triple("17150321876", CallLog.Calls.MISSED_TYPE, 0))
        val list = launch<CallLogMarkActivity>(Intent(app, CallLogMarkActivity::class.java))
        assertTrue(waitUntil { rowsOf(list, "17150321876").size == 2 })
        rowsOf(list, "17150321876")[0].findViewById<View>(R.id.btn_detail).performClick()
        val screen = launch<NumberDetailActivity>(nextStarted()!!)
        // The identity and the call history fill in asynchronously, so the test waits until the
        // progress view is gone and the call count is non-empty.
        assertTrue(waitUntil { screen.binding.progressIdentity.visibility == View.GONE && screen.binding.tvCallCount.text.isNotEmpty() })
        val b = screen.binding
        assertEquals(listOf("高风险", "诈骗电话", "356 人标记", "高风险 · 请谨慎接听", "2 条"),
            listOf(b.tvTypeBadge, b.tvMarkLabel, b.tvMarkCount, b.tvRiskLabel, b.tvCallCount).map { it.text.toString() })
        // Each history child wraps a ViewGroup. Its text views at index 0 and 2 are joined, which
        // ties this check to the row layout's child order.
        val history = (0 until b.layoutCallHistory.childCount).map { i ->
            val row = (b.layoutCallHistory.getChildAt(i) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
            (row.getChildAt(0) as TextView).text.toString() + (row.getChildAt(2) as TextView).text
        }
        // Both seeded calls of 17150321876 appear, newest first: the incoming one of 125 s as
        // 2:05, then the missed one.
        assertEquals(listOf("📲2:05", "📵未接"), history)
        screenshot(screen, "number-detail")

        b.btnCall.performClick()
        nextStarted()!!.let { assertEquals(Intent.ACTION_CALL to "tel:17150321876", it.action to it.dataString) }
        b.btnSms.performClick()
        nextStarted()!!.let { assertEquals(Intent.ACTION_SENDTO to "smsto:17150321876", it.action to it.dataString) }
        b.btnCopy.performClick()
        assertEquals("17150321876", clip())
        // The report count is recorded first, so the following check looks only at the report this
        // mark adds.
        val reports = server.state.markReports.size
        b.btnMark.performClick()
        markWith("诈骗电话")
        assertTrue(waitUntil { toast() == "已标记「诈骗电话」✓" })
        // This chip is reported with mark_type_id 1.
        assertEquals(1, server.state.markReports.drop(reports).single().get("mark_type_id").asInt)
        assertEquals("标记此号码", b.btnMark.text.toString())
    }

    @Test
    fun numberDetailShowsACompanyOrNoMark() {
        calls(Triple("13868023456", CallLog.Calls.OUTGOING_TYPE, 30), Triple("13900009999", CallLog.Calls.INCOMING_TYPE, 0))
        val list = launch<CallLogMarkActivity>(Intent(app, CallLogMarkActivity::class.java))
        assertTrue(waitUntil { rows(list).size == 2 })
        // Rows are in date order, so the first row is the company number and the second the
        // unmarked one.
        val (company, none) = rows(list).map { row ->
            row.findViewById<View>(R.id.btn_detail).performClick()
            // Each detail screen is waited on before the next row's button is clicked.
            launch<NumberDetailActivity>(nextStarted()!!).also { s -> assertTrue(waitUntil { s.binding.progressIdentity.visibility == View.GONE }) }.binding
        }
        assertEquals(listOf("企业认证", "杭州迅达物流有限公司", "杭州迅达物流有限公司"),
            listOf(company.tvTypeBadge, company.tvCompanyName, company.tvMarkLabel).map { it.text.toString() })
        assertEquals(View.GONE, company.tvMarkCount.visibility)
        assertEquals(View.VISIBLE to View.GONE, none.tvNoMark.visibility to none.layoutTypeBadge.visibility)

        // A failed request says so, rather than that the number has no mark.
        server.breakNext("caller/identify")
        // The next identify request is made to fail, and the page must show the failure message.
        val failed = launch<NumberDetailActivity>(Intent(app, NumberDetailActivity::class.java).putExtra("phone", "13868023456")).binding
        assertTrue(waitUntil { failed.progressIdentity.visibility == View.GONE })
        assertEquals("号码信息加载失败，请稍后重试", failed.tvNoMark.text.toString())
        // Left before the answer comes: the closed page is not filled in.
        val left = Robolectric.buildActivity(NumberDetailActivity::class.java, Intent(app, NumberDetailActivity::class.java).putExtra("phone", "13868023456"))
            .create().destroy().get()
        assertFalse(waitUntil(2) { left.binding.progressIdentity.visibility == View.GONE })
    }

    @Test
    fun dialRulesBarCustomMarksChecksGoInChunksOf30AndALocalMarkIsRevoked() {
        // The server now disallows custom marks. The finally block sets the flag back even if an
        // assertion fails.
        server.state.dialRules.addProperty("allow_custom_mark", 0)
        try {
            UserMarkStore.save("13966667777", "房产中介", "low")
            // 66 numbers in all: the locally marked one, 64 generated ones from 15200000000 to
            // 15200000063, and one last number. At up to 30 numbers per batch_check, that gives
            // three requests.
            val phones = listOf("13966667777") + (0 until 64).map { "1520000%04d".format(it) } + "17091234567"
            calls(*phones.map { Triple<String?, Int, Long>(it, CallLog.Calls.INCOMING_TYPE, 0) }.toTypedArray())
            // Requests left over from setup are drained, so only the screen openings are counted.
            while (server.server.takeRequest(10, TimeUnit.MILLISECONDS) != null) Unit
            // A second opening finds every mark in MarkCache and asks the server nothing.
            val opened = (1..2).map {
                val screen = launch<CallLogMarkActivity>(Intent(app, CallLogMarkActivity::class.java))
                val rv = screen.findViewById<RecyclerView>(R.id.rv_call_log)
                // Each poll scrolls to the last row so that it is laid out and its server mark can
                // show.
                assertTrue(waitUntil { rv.scrollToPosition(phones.size - 1); rowsOf(screen, "17091234567").any { tag(it) == "广告推销" } })
                rv.scrollToPosition(0)
                // batch_check requests are counted until takeRequest waits 10 ms with none left.
                screen to generateSequence { server.server.takeRequest(10, TimeUnit.MILLISECONDS) }.count { it.path!!.endsWith("caller/batch_check") }
            }
            // The first opening needs three chunks. The second finds every mark in MarkCache and
            // sends no batch_check.
            assertEquals(listOf(3, 0), opened.map { it.second })
            assertFalse(app.prefs.allowCustomMark)

            val screen = opened[1].first
            assertTrue(waitUntil { rowsOf(screen, "13966667777").isNotEmpty() })
            rowsOf(screen, "13966667777")[0].findViewById<View>(R.id.btn_mark_single).performClick()
            val d = ShadowDialog.getLatestDialog()
            // With custom marks disallowed, the custom chip group is hidden in the dialog.
            assertEquals(View.GONE, d.findViewById<View>(R.id.chip_group_custom).visibility)
            assertEquals("房产中介", d.findViewById<TextView>(R.id.tv_current_mark_label).text)
            d.findViewById<View>(R.id.btn_revoke_mark).performClick()
            assertTrue(waitUntil { toast() == "撤销申请已提交，感谢反馈 ✓" })
            // Revoking also deletes the local mark.
            assertNull(UserMarkStore.get("13966667777"))
            // A label holding the store's separator reads back whole; clearing the marks clears them from the cache too.
            UserMarkStore.save("13966667777", "中介|房产", "low")
            assertEquals("中介|房产", UserMarkStore.get("13966667777")!!.mark)
            UserMarkStore.clear()
            assertNull(MarkCache.get("13966667777"))
            // The revoke reaches the server with the old label as its note.
            assertEquals("revoke" to "房产中介", server.state.markReports.last().let { it.get("kind").asString to it.get("note").asString })
        } finally {
            server.state.dialRules.addProperty("allow_custom_mark", 1)
        }
    }

    @Test
    fun marksFoundBeforeAFailedCheckStillShow() {
        // 31 numbers to check: the first 30 are answered, the check of the last one fails.
        calls(*(listOf("17150321876") + (0 until 30).map { "1520000%04d".format(it) }).map { Triple<String?, Int, Long>(it, CallLog.Calls.INCOMING_TYPE, 0) }.toTypedArray())
        // skip = 1 lets the first batch_check through and fails the second, which holds the
        // thirty-first number.
        server.breakNext("caller/batch_check", skip = 1)
        // The rows are drawn while the server holds its answers back.
        val screen = synchronized(server.state) {
            launch<CallLogMarkActivity>(Intent(app, CallLogMarkActivity::class.java)).also { s -> assertTrue(waitUntil { rowsOf(s, "17150321876").isNotEmpty() }) }
        }
        // 17150321876 is in the first, answered chunk, so its mark stays shown even though the
        // later chunk fails.
        assertTrue(waitUntil { rowsOf(screen, "17150321876").any { tag(it) == "诈骗电话" } })
    }

    @Test
    fun numberLocationGivesPlaceAndCarrierForKnownPrefixesOnly() {
        assertTrue(PhoneLocation.isLoaded())
        assertEquals("北京中国移动", PhoneLocation.lookup("13800105678"))
        // Seven digits are enough for a lookup; the six-digit "138001" below gives null.
        assertEquals("北京中国移动", PhoneLocation.lookup("1380019"))
        // The "+86" prefix, spaces and dashes are ignored.
        assertEquals("广东深圳中国联通", PhoneLocation.lookup("+86 186-0755-1234"))
        assertEquals("上海中国电信", PhoneLocation.lookup("1795118902101234"))
        // A leading "86" without the plus is also ignored.
        assertEquals("北京中国电信", PhoneLocation.lookup("8613310101234"))
        assertEquals("上海中国移动", PhoneLocation.lookup("13916001234"))
        // Unknown prefixes, input that is too short, a landline format and null all give null.
        listOf("13800205678", "13800095678", "13700000000", "1391001", "010-12345678", "138001", null).forEach {
            // The input is passed as the assertion message, so a failure names the number that
            // looked up wrongly.
            assertNull(it, PhoneLocation.lookup(it))
        }
    }
}
