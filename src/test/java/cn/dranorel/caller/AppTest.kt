package cn.dranorel.caller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import cn.dranorel.caller.data.model.LoginRequest
import cn.dranorel.caller.data.model.MemberLoginRequest
import cn.dranorel.caller.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * What the tests share: one stand-in server for the JVM (started before the app reads its URLs),
 * waiting on the app's background work, following the screens the app starts, and screenshots.
 */
abstract class AppTest {

    companion object {
        val server: StubServer by lazy { StubServer.start() }

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server
        }
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /**
     * Runs the main looper until [done] holds or [seconds] pass, while IO coroutines and the server
     * work on their own threads; tells whether [done] came to hold.
     */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Signs the seeded agent in and stores the session as LoginActivity does (for jobs behind the login). */
    fun signIn() = runBlocking {
        val prefs = app.prefs
        val resp = app.apiClient.service.login(LoginRequest("HX8801", "zhangwei", "zw123456", prefs.deviceId))
        prefs.saveAgentLogin(resp.data!!)
        prefs.sessionType = "agent"
    }

    /** The next activity the app asked to start, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Starts the activity an intent names, as the system would, and brings it to the front. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Draws the activity's window into target/<name>.png (under native graphics). */
    fun screenshot(activity: Activity, name: String): File {
        val root: View = activity.window.decorView
        val w = 720
        val h = 1440
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val file = File("target/$name.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * App.onCreate runs once per test here, so from the second test on CrashHandler would chain to
     * itself and turn any crash into a StackOverflowError: chain it once to a handler that rethrows,
     * so a crash fails the test with its own error (the crash file is still written).
     */
    @org.junit.Before
    fun chainCrashHandlerOnce() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        cn.dranorel.caller.util.CrashHandler.instance.init(app)
    }

    /** Signs the seeded member in (13816627350) through the member-login API (pwdLogin) and PrefsManager.saveMemberLogin; no screen calls them yet. */
    fun memberSignIn() = runBlocking {
        val resp = app.apiClient.service.pwdLogin(MemberLoginRequest("13816627350", "zw123456"))
        app.prefs.saveMemberLogin(resp.data!!)
        app.prefs.sessionType = "member"
    }
}
