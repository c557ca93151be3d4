package cn.dranorel.caller

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, as the host runs the app: the stand-in server, then the manifest's launcher activity,
 * then each screen it opens in turn, until one stays; a screenshot of that screen goes to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTest() {

    @Test
    fun startsAtTheLoginScreen() {
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            val activity: Activity = launch(intent)
            screen = activity
            intent = if (waitUntil(5) { activity.isFinishing }) nextStarted() else null
        }
        screenshot(screen!!, "start-screen")
        assertEquals("cn.dranorel.caller.ui.login.LoginActivity", screen.javaClass.name)
    }
}
