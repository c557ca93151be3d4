/*
 * Drives the mark-query screens under Robolectric against the test server from AppTest: a member
 * is signed in before each test and the server's paid flag is reset after it. Tests launch
 * activities, click views, and read outcomes from toasts, the latest dialog and started intents.
 * Helpers wrap opening the result screen, picking a method in the pay popup, and moving the main
 * looper's clock so the app's polls run. The payment tests follow one order: open a result, open
 * the popup, pick a method, deliver the payment page's result, then advance the clock until the
 * status poll ends. Server state such as paid, queryQuota, orders and markQueried carries across
 * the steps of a test, and a test that changes the quota restores it.
 */
package cn.dranorel.caller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.dranorel.caller.ui.mark.MarkQueryActivity
import cn.dranorel.caller.ui.mark.MarkResultActivity
import cn.dranorel.caller.ui.mark.PayWebViewActivity
import cn.dranorel.caller.ui.member.FragmentHostActivity
import cn.dranorel.caller.ui.member.MemberQueryFragment
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 12, items 1-5: mark query, its result, unlock and cancel payment (billing answers unpaid), the payment page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarkJobsTest : AppTest() {

    @Before
    fun signInAsMember() = memberSignIn()

    /**
     * Runs after every test, even a failing one, so a test that sets server.paid = true cannot
     * carry an unlocked state into the next test.
     */
    @After
    fun unpaid() { server.paid = false }

    /** Like waitUntil, but also moves the main looper's clock on, so the app's delay() polls run. */
    private fun advanceUntil(seconds: Int, done: () -> Boolean): Boolean {
        // Each of the seconds * 10 rounds moves the clock 100 ms, so advanceUntil(70) covers 70 s
        // of app time; the 10 ms real sleep gives background work time to post back before done()
        // is checked.
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            if (done()) return true
        }
        // One more check after the loop, so a condition that turned true in the last round still
        // counts.
        return done()
    }

    /**
     * Waits for either rows in the adapter or a showing dialog, because a service number or a
     * spent quota ends in a dialog with no rows; the test fails if neither appears.
     */
    private fun result(phone: String): MarkResultActivity =
        launch<MarkResultActivity>(Intent(app, MarkResultActivity::class.java).putExtra("phone", phone)).also { a ->
            assertTrue(waitUntil { a.adapter.itemCount > 0 || ShadowDialog.getLatestDialog()?.isShowing == true })
        }

    /**
     * ShadowDialog keeps only the most recent dialog, so after btnUnlock or btnSubmitOrder this is
     * the pay-method popup.
     */
    private fun popup(): Dialog = ShadowDialog.getLatestDialog()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Throws if the latest dialog is not an AlertDialog or has no message view.
     */
    private fun alertMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Picks a pay method in the PayMethodPopup and returns the payment page's intent. */
    private fun pay(a: Activity, button: Int): Intent {
        popup().findViewById<View>(button).performClick()
        lateinit var intent: Intent
        // The payment page is started for a result, so it is read with
        // peekNextStartedActivityForResult, which leaves it queued; the intent is captured inside
        // the wait because the lateinit var has no value until the lambda assigns it.
        assertTrue(waitUntil { shadowOf(a).peekNextStartedActivityForResult()?.intent?.also { intent = it } != null })
        return intent
    }

    @Test
    fun markQueryOpensTheResultOrRefuses() {
        val a = launch<MarkQueryActivity>(Intent(app, MarkQueryActivity::class.java))
        val input = a.findViewById<TextView>(R.id.et_phone)
        val query = a.findViewById<View>(R.id.btn_query)
        screenshot(a, "mark-query")

        // Empty input is refused by a toast, five digits by a dialog, and thirteen digits by a
        // toast; the assertNull below checks that none of the three started an activity.
        input.text = ""; query.performClick()
        assertEquals("请输入号码", toast())
        input.text = "12345"; query.performClick()
        assertTrue(alertMessage().contains("「12345」位数较少"))
        input.text = "1380013800012"; query.performClick()
        assertEquals("号码过长，请输入 7-12 位手机号或座机号", toast())
        assertNull(nextStarted())

        // Dashes and spaces are stripped, leaving eleven digits, so the result screen opens with
        // the bare number.
        input.text = "170-9123 4567"; query.performClick()
        val next = nextStarted()!!
        assertEquals(MarkResultActivity::class.java.name, next.component!!.className)
        assertEquals("17091234567", next.getStringExtra("phone"))

        // Started with a number, it opens the result once, and not again when it is recreated.
        val given = Robolectric.buildActivity(MarkQueryActivity::class.java, Intent(app, MarkQueryActivity::class.java).putExtra("phone", "17091234567")).setup()
        // setup() runs the create path, which starts the result screen once with the number from
        // the extra.
        assertEquals("17091234567", nextStarted()!!.getStringExtra("phone"))
        given.recreate()
        assertNull(nextStarted())

        // the member-area twin (which nothing hosts yet) takes digits only, without stripping
        val host = launch<FragmentHostActivity>(Intent(app, FragmentHostActivity::class.java))
        // commitNow attaches the fragment at once, so its et_phone and btn_query exist before the
        // next lines look them up.
        host.supportFragmentManager.beginTransaction().replace(0xC0FFEE, MemberQueryFragment()).commitNow()
        host.findViewById<TextView>(R.id.et_phone).text = "170-9123 4567"
        host.findViewById<View>(R.id.btn_query).performClick()
        // The same dashed input that MarkQueryActivity accepts is refused here, because this form
        // does not strip it.
        assertEquals("请输入 7-12 位手机号或座机号", toast())
        host.findViewById<TextView>(R.id.et_phone).text = "17091234567"
        host.findViewById<View>(R.id.btn_query).performClick()
        assertEquals("17091234567", nextStarted()!!.getStringExtra("phone"))
    }

    @Test
    fun markResultShowsThePlatformsAndPollsWhileQuerying() {
        // Unpaused, each frame moves the clock on by its delay; paused, only idleFor does, so the 3 s count from the render.
        ShadowChoreographer.setPaused(true)
        // With the choreographer paused, the first render shows three platform rows, the querying
        // hint, the locked label, the location and a hint naming two marking platforms.
        val a = result("17091234567")
        val hint = a.findViewById<View>(R.id.tv_querying_hint)
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(3, a.adapter.itemCount)
        assertEquals("未解锁", a.binding.tvRemaining.text.toString())
        assertEquals("北京", a.binding.tvLocation.text.toString())
        assertTrue(a.binding.tvLockedHint.text.contains("被 2 个平台标记"))
        // the poll asks again 3 s later; the stand-in's platforms have answered by then
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        // At 2.9 s the next poll has not run yet, so the hint stays; advanceUntil then crosses the
        // 3 s mark, and the hint goes once that poll's answer is shown.
        assertEquals(View.VISIBLE, hint.visibility)
        assertTrue(advanceUntil(2) { hint.visibility == View.GONE })
        screenshot(a, "mark-result")
    }

    @Test
    fun markResultShowsTheServiceNumberAndDailyQuotaDialogs() {
        // For this number the result screen shows a dialog that names it, and the dialog's
        // positive button finishes the screen.
        val service = result("95588")
        assertTrue(alertMessage().contains("95588"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { service.isFinishing })

        // The quota is saved so that the finally block restores it even if an assertion fails,
        // which keeps later tests able to query.
        val quota = server.state.queryQuota
        server.state.queryQuota = 0
        try {
            // With a quota of 0 the result screen shows only the quota dialog and loads no rows.
            val spent = result("13900001111")
            assertEquals("今日免费查询次数已用完，开通会员可无限查询", alertMessage())
            assertEquals(0, spent.adapter.itemCount)
        } finally { server.state.queryQuota = quota }
    }

    @Test
    fun unlockOpensThePaymentPageAndEndsUnpaid() {
        val a = result("17150321876")
        a.binding.btnUnlock.performClick()
        // Unlock opens the pay-method popup, which shows the amount for unlocking this query.
        assertEquals("支付金额：¥9.90", popup().findViewById<TextView>(R.id.tv_pay_amount).text.toString())
        val payPage = pay(a, R.id.btn_pay_wechat)
        assertEquals(PayWebViewActivity::class.java.name, payPage.component!!.className)
        // Picking WeChat leads to a url-type payment page on the test server; only the prefix is
        // checked.
        assertTrue(payPage.getStringExtra("pay_url")!!.startsWith(server.baseUrl + "pay/Q"))

        // back from the payment page without paying: the status poll (2 s apart, 30 times) ends unpaid
        shadowOf(a).receiveResult(payPage, Activity.RESULT_CANCELED, null)
        // 70 s covers 30 polls 2 s apart (60 s) with room to spare; the toast marks the poll
        // giving up, and the result stays locked.
        assertTrue(advanceUntil(70) { toast() == "支付确认超时，如已完成支付请下拉刷新" })
        assertEquals("未解锁", a.binding.tvRemaining.text.toString())
    }

    @Test
    fun cancelMarksOpensTheOrderPaymentAndEndsUnpaid() {
        // only an unlocked result lists marks to cancel: the stand-in is paid for the query alone
        server.paid = true
        val a = result("13868023456")
        // Select-all picks the one listed mark, so the summary reads a count of 1 and that mark's
        // price.
        a.binding.btnSelectAll.performClick()
        assertEquals("已选 1 个 · 合计 ¥29.90", a.binding.tvOrderSummary.text.toString())
        // Paid is turned off before submitting, so the order's payment poll ends unpaid, as in the
        // unlock test.
        server.paid = false
        a.binding.btnSubmitOrder.performClick()
        assertTrue(waitUntil { popup().findViewById<View>(R.id.btn_pay_alipay) != null })
        assertEquals("支付金额：¥29.90", popup().findViewById<TextView>(R.id.tv_pay_amount).text.toString())
        val payPage = pay(a, R.id.btn_pay_alipay)
        // Picking Alipay carries form HTML in the intent instead of a URL.
        assertTrue(payPage.getStringExtra("form_html")!!.contains("<form"))

        shadowOf(a).receiveResult(payPage, Activity.RESULT_CANCELED, null)
        assertTrue(advanceUntil(70) { toast() == "支付确认超时，如已完成支付请下拉刷新" })
        // The newest order on the server carries this number as query_mobile, showing what the
        // submit sent.
        val order = server.state.orders.last()
        assertEquals("13868023456", order.get("query_mobile").asString)
    }

    @Test
    fun paymentPageLoadsTheUrlOrFormAndHandsAppLinksOn() {
        val url = server.baseUrl + "pay/Q1"
        val page = launch<PayWebViewActivity>(Intent(app, PayWebViewActivity::class.java)
            .putExtra("pay_type", "url").putExtra("pay_url", url).putExtra("title", "微信支付"))
        val web = page.findViewById<WebView>(R.id.webview)
        screenshot(page, "pay-webview")
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals("https://app.example", shadowOf(web).lastAdditionalHttpHeaders["Referer"])
        assertTrue(web.settings.userAgentString.endsWith(" DranoRel/1.1.0"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)

        // The client is called directly with a hand-built request, so the test chooses each URL's
        // scheme without loading anything.
        val client = shadowOf(web).webViewClient
        fun open(link: String) = client.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A link on the test server returns false, so the WebView loads it itself and no activity
        // starts.
        assertFalse(open(server.baseUrl + "pay/next"))
        assertNull(nextStarted())
        // Each non-web scheme returns true and is handed on as ACTION_VIEW with the link as its
        // data.
        for (link in listOf("weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp", "tel:10086")) {
            assertTrue(open(link))
            val view = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(link, view.dataString)
        }

        // The form type renders its HTML with loadDataWithBaseURL rather than loadUrl.
        val form = launch<PayWebViewActivity>(Intent(app, PayWebViewActivity::class.java)
            .putExtra("pay_type", "form").putExtra("form_html", "<form action=\"$url\"></form>"))
        assertTrue(shadowOf(form.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data.contains("<form"))
        // The form type without form_html shows a toast and finishes straight away.
        val empty = launch<PayWebViewActivity>(Intent(app, PayWebViewActivity::class.java).putExtra("pay_type", "form"))
        assertEquals("支付数据异常", toast())
        assertTrue(empty.isFinishing)
    }

    @Test
    fun paidBranchesShowTheMarksAndRequeryAfterPayment() {
        // unlocking a result that is already paid re-queries and shows each platform's mark
        val a = result("17150321876")
        // Paid is set only after the result has loaded, so the screen first shows it locked, and
        // the unlock click then finds it paid.
        server.paid = true
        a.binding.btnUnlock.performClick()
        // Picking a method for a query that is already paid starts no payment page; it re-queries
        // and switches the screen to unlocked with the order bar.
        popup().findViewById<View>(R.id.btn_pay_wechat).performClick()
        assertTrue(waitUntil { a.binding.tvRemaining.text.toString() == "已解锁" })
        assertEquals(View.GONE, a.binding.btnUnlock.visibility)
        assertEquals(View.VISIBLE, a.binding.orderBar.visibility)

        // a cancel order paid while the order poll runs: the poll stops, and a fresh query follows
        a.binding.btnSelectAll.performClick()
        server.paid = false
        a.binding.btnSubmitOrder.performClick()
        assertTrue(waitUntil { popup().findViewById<View>(R.id.btn_pay_wechat) != null })
        val payPage = pay(a, R.id.btn_pay_wechat)
        // RESULT_OK starts the order poll; the four unpaid seconds let it run a round or two
        // before the server starts answering paid.
        shadowOf(a).receiveResult(payPage, Activity.RESULT_OK, null)
        advanceUntil(4) { false }
        // The query count is taken before payment so that the re-query afterwards shows up as a
        // larger count.
        val queriesBefore = server.state.markQueried["17150321876"]!!
        server.paid = true
        assertTrue(advanceUntil(5) { toast() == "取消订单已支付，处理中" })
        assertTrue(waitUntil { server.state.markQueried["17150321876"]!! > queriesBefore })
        // The fresh query clears the selection, so the summary drops back to zero.
        assertTrue(waitUntil { a.binding.tvOrderSummary.text.toString() == "已选 0 个 · 合计 ¥0.00" })
    }
}
