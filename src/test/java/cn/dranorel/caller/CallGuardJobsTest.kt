/*
 * Drives the call guard end to end under Robolectric. The settings screen walks the overlay and
 * phone permissions and then starts CallGuardService. Phone-state broadcasts make that service
 * show or remove the caller card that CallGuardOverlay adds to the window manager. On an older
 * SDK, hanging up falls back to HangupAccessibilityService. The helpers share the main looper:
 * phoneState sends a broadcast and idles the looper so its work has run before the assertions, and
 * overlay() reads the shadow window manager's added views to find the card.
 */
package cn.dranorel.caller

import android.Manifest
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.dranorel.caller.service.CallGuardOverlay
import cn.dranorel.caller.service.CallGuardService
import cn.dranorel.caller.service.CallManager
import cn.dranorel.caller.service.HangupAccessibilityService
import cn.dranorel.caller.service.IdentifyCache
import cn.dranorel.caller.ui.calllog.CallLogMarkActivity
import cn.dranorel.caller.ui.guard.CallGuardSettingsActivity
import com.google.gson.JsonObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Issue 11, items 4-5: the call guard (settings, service, overlay) and the hang-up fallback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallGuardJobsTest : AppTest() {

    /**
     * A getter, so each use fetches the main looper's shadow; idle() runs posted tasks, while
     * idleFor also moves the clock on, which the card's timeout checks depend on.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The caller card CallGuardOverlay added to the window manager, or null. */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        .views.lastOrNull { it.findViewById<View>(R.id.card_overlay) != null }

    /**
     * Throws if no card is shown, so call it only after the card's presence is asserted or
     * awaited.
     */
    private fun text(id: Int) = overlay()!!.findViewById<TextView>(id).text.toString()

    /**
     * The number defaults to null, so OFFHOOK and IDLE are sent without an incoming number.
     */
    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        // Idling delivers the broadcast and runs whatever the receiver posts, so callers can
        // assert on the window manager right after.
        looper.idle()
    }

    /**
     * Renders the shown card off screen into a PNG for visual checks: the width is exactly 720 px
     * and the height is whatever the card measures to with no limit.
     */
    private fun drawOverlay(name: String) {
        val v = overlay()!!
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        v.layout(0, 0, 720, v.measuredHeight)
        val bmp = Bitmap.createBitmap(720, v.measuredHeight, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // The path is relative to the working directory the tests run in; use closes the stream
        // even if compress throws.
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun enablingWalksThePermissionsAndStartsTheService_andTheTestButtonShowsTheCard() {
        signIn()
        // The overlay permission starts denied, so turning the switch on has to go through the
        // system overlay page first.
        ShadowSettings.setCanDrawOverlays(false)
        val controller = Robolectric.buildActivity(CallGuardSettingsActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<View>(R.id.sw_call_guard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        // The activity only opens the system overlay screen for a result; it grants nothing
        // itself.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivityForResult.intent.action)
        ShadowSettings.setCanDrawOverlays(true)                    // granted in the system page, then back
        // Pausing and resuming mimics the return from the system page; on resume the activity goes
        // on to ask for the runtime phone permissions.
        controller.pause().resume()
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.READ_PHONE_STATE in asked.requestedPermissions)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros reports every permission as granted, since
        // PackageManager.PERMISSION_GRANTED is 0.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // A second resume lets the activity see both grants and finish enabling: the pref is set,
        // the service starts and the success toast shows.
        controller.pause().resume()
        assertTrue(app.prefs.callGuardEnabled)
        assertEquals(CallGuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("来电防护开启成功", ShadowToast.getTextOfLatestToast())
        screenshot(a, "call-guard-settings")

        // The test button shows the card without a call, using a fixed sample number.
        a.findViewById<View>(R.id.btn_test_overlay).performClick()
        looper.idle()
        assertEquals("13800138000", text(R.id.tv_overlay_phone))

        // Phone state without the call log is not enough: the ringing number comes only with the call log.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG)
        // With the call-log permission revoked, the resume refreshes the status label to the
        // not-authorised text.
        controller.pause().resume()
        assertEquals("未授权", a.findViewById<TextView>(R.id.tv_phone_perm_status).text.toString())
    }

    @Test
    fun ringingShowsTheCallerCardAndAnsweringClosesIt() {
        signIn()
        app.prefs.callGuardEnabled = true
        ShadowSettings.setCanDrawOverlays(true)
        // The fake server's state is read from its request thread, so writes are made under its
        // lock.
        synchronized(server.state) {
            server.state.marks += JsonObject().apply {
                addProperty("phone", "13800105678"); addProperty("mark", "骚扰电话"); addProperty("mark_count", 45)
                addProperty("risk", "mid"); addProperty("type", "spam")
            }
        }
        // The service is set up before the broadcast so that it is there to react to the ringing
        // state.
        Robolectric.setupService(CallGuardService::class.java)
        // The number arrives with a +86 prefix, but the card and the cache below hold it without
        // the prefix, so it is normalised on the way.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+8613800105678")
        // The mark line becomes visible only after the lookup answer arrives off the main thread,
        // so the test polls with waitUntil(5) instead of idling once.
        assertTrue(waitUntil(5) { overlay()?.findViewById<View>(R.id.tv_overlay_mark)?.visibility == View.VISIBLE })
        assertEquals("13800105678", text(R.id.tv_overlay_phone))
        assertEquals("北京中国移动", text(R.id.tv_overlay_location))
        assertEquals("骚扰电话 · 被45人标记", text(R.id.tv_overlay_mark))
        // The lookup result is cached under the bare number with the type mark.
        assertEquals("mark", IdentifyCache.get("13800105678")!!.type)
        drawOverlay("call-guard-overlay")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertNull(overlay())
    }

    @Test
    fun theCardClosesOnEndTimeoutAndSwipe_andItsMarkButtonOpensMarking() {
        signIn()
        app.prefs.callGuardEnabled = true
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.setupService(CallGuardService::class.java)
        val number = "13868023456"
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        // Ringing followed by IDLE before any timer: the card goes as soon as the call ends.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(overlay())

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        // With no later state the card is still there after 7 s and gone after 9 s, so its timeout
        // falls between the two.
        looper.idleFor(Duration.ofSeconds(7))
        assertTrue(overlay() != null)
        looper.idleFor(Duration.ofSeconds(2))
        assertNull(overlay())

        // Drags from y 300 to y 20 within 100 ms on the card view itself, a 280 px upward move
        // that the card takes as a swipe away.
        fun swipeUp() {
            val card = overlay()!!.findViewById<View>(R.id.card_overlay)
            val t = SystemClock.uptimeMillis()
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 300f, 0))
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300f, 20f, 0))
        }
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        swipeUp()
        // The card is gone only after a second of looper time, once its slide has ended.
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(overlay())
        // Swiped away as the next call rings (the service's dismiss and show, before the slide ends): the next call's card stays.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        swipeUp()
        // Dismiss and then show while the first slide is still running; the new card must outlive
        // the old slide's end.
        CallGuardOverlay.dismiss()
        CallGuardOverlay.show(app, number)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(overlay() != null)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)

        // With the pref off while the service keeps running, a ring shows no card, so the setting
        // is checked for each call.
        app.prefs.callGuardEnabled = false
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        assertNull(overlay())                                       // guard off: no card
        app.prefs.callGuardEnabled = true
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        // The card's mark button opens the marking screen for this number and closes the card.
        overlay()!!.findViewById<View>(R.id.btn_overlay_mark_spam).performClick()
        looper.idle()
        val started = nextStarted()!!
        assertEquals(CallLogMarkActivity::class.java.name, started.component!!.className)
        assertEquals(number, started.getStringExtra("mark_phone"))
        assertNull(overlay())
    }

    @Test
    fun hangingUpBelowAndroid9FallsBackToTheAccessibilityService() {
        // The text search returns the label, yet the click is expected on the button, so the
        // service must click the clickable parent of the match.
        val label = AccessibilityNodeInfo.obtain().apply { text = "挂断" }
        val button = AccessibilityNodeInfo.obtain().apply { isClickable = true }
        shadowOf(button).addChild(label)
        // A bare root whose text search matches only the hang-up label.
        val window = object : AccessibilityNodeInfo() {
            override fun findAccessibilityNodeInfosByText(text: String) = if (text == "挂断") listOf(label) else emptyList()
        }
        val service = Robolectric.setupService(HangupAccessibilityService::class.java)
        shadowOf(service).setRootInActiveWindow(window)
        val sdk = Build.VERSION.SDK_INT
        // Pretends to run on Android 8.1, below 9, where hangupCurrentCall takes the accessibility
        // path; the finally block restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            assertFalse(CallManager.hangupCurrentCall(app))                   // service not connected yet
            IAccessibilityServiceClient.Stub.asInterface(service.onBind(Intent()))
                .init(IAccessibilityServiceConnection.Default(), 1, null)      // the system connects it
            // Idling runs the work that init posts, after which hanging up succeeds.
            looper.idle()
            assertTrue(CallManager.hangupCurrentCall(app))
            // Exactly one click, made on the button and not on the label.
            assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).performedActions)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
