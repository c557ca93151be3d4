/*
 * Walks through the start, sign-in, the main shell, the Mine page and the forced logout, with the
 * app talking to the test server. Tests that change the server's version or account do so under
 * its lock and restore them in a finally block, so later tests still see version 1.1.0 and the
 * usual password. The helpers take the newest AlertDialog from ShadowDialog and identify it by its
 * title view. They click a button and then drain the main looper, and they check each next
 * activity through nextStarted. Activities are built with setup(), which runs them through to
 * resumed, and most tests call signIn first so that a stored session exists.
 */
package cn.dranorel.caller

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import cn.dranorel.caller.service.HeartbeatService
import cn.dranorel.caller.ui.login.LoginActivity
import cn.dranorel.caller.ui.main.HomeFragment
import cn.dranorel.caller.ui.main.MainActivity
import cn.dranorel.caller.ui.main.MineFragment
import cn.dranorel.caller.ui.main.RecordFragment
import cn.dranorel.caller.ui.main.TaskFragment
import cn.dranorel.caller.ui.splash.SplashActivity
import com.google.android.material.textfield.TextInputLayout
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
import java.io.File

/** Issue 6: the start, sign-in, the main shell, Mine, and the forced logout, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest : AppTest() {

    /**
     * `as?` gives null both when no dialog has been shown and when the latest one is not an
     * AlertDialog.
     */
    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog
    /**
     * The title is read from appcompat's alertTitle view; null if the dialog has no such view.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    /**
     * Idling after the click lets work the click posted to the main thread run before the test
     * checks its effects.
     */
    private fun AlertDialog.click(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * This holds only when the newest dialog is showing and its title matches exactly.
     */
    private fun waitDialog(title: String) = waitUntil { dialog()?.let { it.isShowing && it.title() == title } == true }

    /** Draws the latest dialog's window into target/<name>.png. */
    private fun dialogShot(name: String) {
        // The decor view is measured at exactly 640 wide and up to 1200 high, laid out at its
        // measured size and drawn into an ARGB_8888 bitmap; PNG is lossless, so the quality of 100
        // has no effect.
        val root = dialog()!!.window!!.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val bmp = android.graphics.Bitmap.createBitmap(root.measuredWidth, root.measuredHeight, android.graphics.Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bmp))
        java.io.File("target/$name.png").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * addProperty replaces the existing value; force_update 1 asks for a forced update and 0 for
     * an optional one.
     */
    private fun setVersion(name: String, force: Int) = synchronized(server.state) {
        server.state.version.addProperty("version_name", name); server.state.version.addProperty("force_update", force)
    }

    /**
     * Every EditText in the tree is collected depth first, in child order.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * nextStarted is called again on each check until an intent for the wanted class turns up or
     * the wait runs out.
     */
    private fun <T : Activity> started(cls: Class<T>): Boolean = waitUntil { nextStarted()?.component?.className == cls.name }

    private fun mainOnMine(): MainActivity {
        val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper is idled so that the fragment switch commits before the caller reads
        // Mine's views.
        main.findViewById<View>(R.id.nav_mine).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun startShowsTheUpdateDialogOrGoesOn() {
        try {
            setVersion("1.2.0", 1)
            val forcedRun = Robolectric.buildActivity(SplashActivity::class.java).setup()
            assertTrue(waitDialog("发现新版本 v1.2.0"))
            // A forced update hides the negative button, and the splash screen stays open behind
            // the dialog.
            assertEquals(View.GONE, dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            assertFalse(forcedRun.get().isFinishing)
            dialogShot("splash-update")
            // no install permission: off to its settings; back with it granted, the download starts (the stand-in has no such file)
            dialog()!!.click(DialogInterface.BUTTON_POSITIVE)
            assertTrue(waitDialog("需要安装权限"))
            dialog()!!.click(DialogInterface.BUTTON_POSITIVE)
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()!!.action)
            // Granting the permission and then pausing and resuming the activity makes it check
            // again on resume, which starts the download.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            forcedRun.pause().resume()
            assertTrue(waitDialog("下载失败"))
            dialog()!!.dismiss()

            setVersion("1.2.0", 0)
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            assertTrue(waitDialog("发现新版本 v1.2.0"))
            assertEquals("稍后再说", dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
            // Dismissing an optional update moves on to login, since no session is stored at this
            // point.
            dialog()!!.click(DialogInterface.BUTTON_NEGATIVE)
            assertTrue(started(LoginActivity::class.java))
        } finally {
            // Version 1.1.0 is restored even if an assertion fails; the Mine test expects it to be
            // the current version.
            setVersion("1.1.0", 0)
        }
        // Same version, a stored session: straight on to the main screen.
        signIn()
        // With a stored session and no newer version, the splash finishes without a dialog.
        val splash: SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(waitUntil { splash.isFinishing })
        assertTrue(started(MainActivity::class.java))
    }

    @Test
    fun signInReachesTheMainScreenAndStoresTheSession() {
        val login: LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_company_code).setText("HX8801")
        login.findViewById<EditText>(R.id.et_username).setText("zhangwei")
        login.findViewById<EditText>(R.id.et_password).setText("zw123456")
        login.findViewById<View>(R.id.btn_login).performClick()
        // A successful sign-in opens main, finishes login and stores the session fields read from
        // the answer.
        assertTrue(started(MainActivity::class.java))
        assertTrue(login.isFinishing)
        assertTrue(app.prefs.isLoggedIn)
        assertEquals("agent", app.prefs.sessionType)
        assertEquals("张伟", app.prefs.agentRealName)
        assertEquals("HX8801", app.prefs.companyCode)
    }

    @Test
    fun signInRefusalsStayOnTheScreen() {
        val login: LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screenshot(login, "login")
        login.findViewById<EditText>(R.id.et_username).setText("zhangwei")
        // The first attempt has an empty password field, so the password field's error is
        // expected.
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals("请输入密码", login.findViewById<TextInputLayout>(R.id.til_password).error)

        login.findViewById<EditText>(R.id.et_company_code).setText("HX8801")
        login.findViewById<EditText>(R.id.et_password).setText("wrong-pass")
        login.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "账号或密码错误" })
        // After a refusal the button is enabled again and no session is stored, so the user can
        // retry.
        assertTrue(login.findViewById<View>(R.id.btn_login).isEnabled)
        assertFalse(login.isFinishing)
        assertFalse(app.prefs.isLoggedIn)

        // No company code, an account of no company: the code's own text, and the code is asked for.
        login.findViewById<EditText>(R.id.et_company_code).setText("")
        login.findViewById<EditText>(R.id.et_username).setText("nobody")
        login.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "未找到该账号所属公司" })
        assertEquals("请输入企业编码", login.findViewById<TextInputLayout>(R.id.til_company_code).error)

        // No company code: check_account finds the one company and signs in with it.
        login.findViewById<EditText>(R.id.et_username).setText("zhangwei")
        login.findViewById<EditText>(R.id.et_company_code).setText("")
        login.findViewById<EditText>(R.id.et_password).setText("zw123456")
        login.findViewById<View>(R.id.btn_login).performClick()
        assertTrue(started(MainActivity::class.java))
        // The company code stored is the one the account lookup found, not one that was typed.
        assertEquals("HX8801", app.prefs.companyCode)
    }

    @Test
    fun mainShellSwitchesTabsAsksPermissionsAndStartsHeartbeat() {
        signIn()
        val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The lambda reads the fragment manager each time, so it always returns the fragment shown
        // now.
        val current = { (main as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container) }
        assertTrue(current() is HomeFragment)
        screenshot(main, "main-home")
        // The main screen asks for its phone permissions as soon as it opens.
        val requested = shadowOf(main).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(requested.containsAll(listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)))
        // The heartbeat service is started when main opens.
        assertEquals(HeartbeatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The loop ends on Home, so every tab is reached by switching away from another one.
        for ((id, cls) in listOf(R.id.nav_task to TaskFragment::class.java, R.id.nav_record to RecordFragment::class.java,
                R.id.nav_mine to MineFragment::class.java, R.id.nav_home to HomeFragment::class.java)) {
            main.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(cls, current()!!.javaClass)
        }
    }

    @Test
    fun mineShowsTheAgentAndChecksForUpdates() {
        signIn()
        // A stale name is stored first, so seeing the real name later proves the page refreshes
        // from the server rather than showing prefs.
        app.prefs.agentRealName = "旧名字"
        val main = mainOnMine()
        assertTrue(waitUntil { main.findViewById<TextView>(R.id.tv_real_name).text.toString() == "张伟" })
        // The account line shows the phone number masked.
        assertEquals("账号: zhangwei  138****7350", main.findViewById<TextView>(R.id.tv_account).text.toString())
        assertEquals("杭州恒信网络科技有限公司", main.findViewById<TextView>(R.id.tv_company_name).text.toString())
        assertEquals("企业代码: HX8801", main.findViewById<TextView>(R.id.tv_company_code).text.toString())
        screenshot(main, "mine")

        main.findViewById<View>(R.id.menu_check_update).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "当前已是最新版本 v1.1.0" })
        try {
            // A higher version on the server turns the same menu item into the update dialog.
            setVersion("1.3.0", 0)
            main.findViewById<View>(R.id.menu_check_update).performClick()
            assertTrue(waitDialog("发现新版本 v1.3.0"))
            assertEquals("稍后再说", dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        } finally {
            setVersion("1.1.0", 0)
        }
    }

    @Test
    fun mineChangesPasswordAndLogsOut() {
        signIn()
        var main = mainOnMine()
        try {
            // leaving Mine before the change is answered: the answer finds the page gone and is dropped
            main.findViewById<View>(R.id.menu_change_pwd).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Every field in the dialog gets the same value, so the new password and any
            // confirmation match.
            editTexts(dialog()!!.window!!.decorView).forEach { it.setText("newpass99") }
            dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Mine is left right after submitting, so the answer arrives once the page is gone.
            main.findViewById<View>(R.id.nav_home).performClick()
            assertTrue(waitUntil { synchronized(server.state) { server.state.account.get("password").asString } == "newpass99" })
            // A further second passes, so a late answer has time to touch the detached page.
            waitUntil(1) { false }
            // The check is that no crash file mentions "not attached", the message raised when a
            // detached fragment is used.
            assertTrue(File(app.getExternalFilesDir(null), "crash").listFiles().orEmpty().none { it.readText().contains("not attached") })
            main.findViewById<View>(R.id.nav_mine).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            main.findViewById<View>(R.id.menu_change_pwd).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            var fields = editTexts(dialog()!!.window!!.decorView)
            // "123" is shorter than six characters and is refused locally, so the toast is read at
            // once.
            fields.forEach { it.setText("123") }
            dialog()!!.click(DialogInterface.BUTTON_POSITIVE)
            assertEquals("新密码至少6位", ShadowToast.getTextOfLatestToast())

            main.findViewById<View>(R.id.menu_change_pwd).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            fields = editTexts(dialog()!!.window!!.decorView)
            fields.forEach { it.setText("newpass88") }
            dialog()!!.click(DialogInterface.BUTTON_POSITIVE)
            // A successful change signs the agent out and returns to login.
            assertTrue(started(LoginActivity::class.java))
            assertEquals("newpass88", synchronized(server.state) { server.state.account.get("password").asString })
            assertFalse(app.prefs.isLoggedIn)
        } finally {
            // The password is restored so later signIn calls still work.
            synchronized(server.state) { server.state.account.addProperty("password", "zw123456") }
        }

        signIn()
        main = mainOnMine()
        // Logout asks for confirmation; confirming finishes main, clears the session and empties
        // the stored username.
        main.findViewById<View>(R.id.btn_logout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        dialog()!!.click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(started(LoginActivity::class.java))
        assertTrue(main.isFinishing)
        assertFalse(app.prefs.isLoggedIn)
        assertEquals("", app.prefs.agentUsername)
    }

    @Test
    fun anAgentAnswerWith401ForcesTheLogout() {
        signIn()
        // Once the tokens are expired, the main screen's first agent request is answered with 401.
        server.expireTokens()
        val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitDialog("下线通知"))
        assertFalse(app.prefs.isLoggedIn)
        assertEquals("", app.prefs.companyName)
        var stopped = shadowOf(app).nextStoppedService
        // Other stopped services are skipped until the heartbeat service's stop is found.
        while (stopped != null && stopped.component?.className != HeartbeatService::class.java.name) stopped = shadowOf(app).nextStoppedService
        assertEquals(HeartbeatService::class.java.name, stopped?.component?.className)
        dialogShot("forced-logout")
        // Confirming the logout notice leads to login.
        dialog()!!.click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(started(LoginActivity::class.java))
    }
}
