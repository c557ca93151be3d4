package cn.dranorel.caller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.SoundPool
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.data.model.ChatMsg
import cn.dranorel.caller.ui.member.ChatAdapter
import cn.dranorel.caller.ui.member.FragmentHostActivity
import cn.dranorel.caller.ui.member.MemberServiceFragment
import cn.dranorel.caller.util.DialSocket
import cn.dranorel.caller.util.NotifySound
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.Collections

/** Issue 12, items 6-7: the customer-service chat (history, socket, text, image, file, voice, tone) and DialSocket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest : AppTest() {

    @Before
    fun signInAsMember() = memberSignIn()

    /** Opens the chat as the app hosts it and waits until history is shown and the socket is up. */
    private fun openChat(): FragmentActivity {
        val a = launch<FragmentActivity>(Intent(app, FragmentHostActivity::class.java).putExtra(FragmentHostActivity.EXTRA_FRAGMENT, FragmentHostActivity.FRAG_CHAT))
        assertTrue(waitUntil { a.findViewById<TextView>(R.id.tv_status).text == "客服在线" && shown(a).isNotEmpty() })
        return a
    }

    private fun shown(a: Activity): List<ChatMsg> = (a.findViewById<RecyclerView>(R.id.rv_chat).adapter as ChatAdapter).currentList

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Answers the content picker the fragment opened with [uri], whose bytes a provider would serve. */
    private fun pick(a: Activity, button: Int, uri: Uri, bytes: ByteArray) {
        click(a, R.id.btn_more)
        click(a, button)
        val picker = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(a).nextStartedActivityForResult
    }

    /** Writes the clip the recorder (a shadow that writes nothing) would have written while the button is held. */
    private fun recorded(a: FragmentActivity): File {
        val fragment = a.supportFragmentManager.fragments.filterIsInstance<MemberServiceFragment>().single()
        val file = MemberServiceFragment::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(fragment) as File
        return file.apply { writeBytes(ByteArray(64) { it.toByte() }) }
    }

    @Test
    fun chatShowsHistoryTalksOverTheSocketAndPlaysTheTone() {
        val a = openChat()
        // sent on a resume while history loads again, with no socket yet: the text stays in the box
        val chat = a.supportFragmentManager.fragments.filterIsInstance<MemberServiceFragment>().single()
        for (state in listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED)) a.supportFragmentManager.beginTransaction().setMaxLifecycle(chat, state).commitNow()
        a.findViewById<TextView>(R.id.et_input).text = "在吗"
        click(a, R.id.btn_send)
        assertEquals("在吗", a.findViewById<TextView>(R.id.et_input).text.toString())
        assertTrue(waitUntil { a.findViewById<TextView>(R.id.tv_status).text == "客服在线" })
        assertEquals("您好，这里是在线客服，有什么可以帮您？", shown(a).first().content)
        val pool = NotifySound::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(NotifySound) as SoundPool
        shadowOf(pool).notifyResourceLoaded(R.raw.msg_tone, true)

        // sent text comes back from the socket as "sent" and is shown as mine, with the quiet tone
        a.findViewById<TextView>(R.id.et_input).text = "我想注销号码标记"
        click(a, R.id.btn_send)
        assertEquals("", a.findViewById<TextView>(R.id.et_input).text.toString())
        assertTrue(waitUntil { shown(a).any { it.content == "我想注销号码标记" && it.from_type == 1 } })
        // a reply pushed by the service side is shown as theirs, with the full tone
        server.pushChatMessage("请提供需要注销的号码")
        assertTrue(waitUntil { shown(a).any { it.content == "请提供需要注销的号码" && it.from_type == 2 } })
        assertEquals(listOf(0.2f, 1.0f), shadowOf(pool).getResourcePlaybacks(R.raw.msg_tone).map { it.leftVolume })
        // two pushed at once, the second before the first is diffed in: both are shown
        server.pushChatMessage("第一条")
        server.pushChatMessage("第二条")
        Thread.sleep(300)
        assertTrue(waitUntil { shown(a).any { it.content == "第二条" } })
        assertTrue(shown(a).any { it.content == "第一条" })
        screenshot(a, "chat")
    }

    @Test
    fun chatSendsAnImageAFileAndAVoiceNote() {
        val a = openChat()
        pick(a, R.id.btn_pick_image, Uri.parse("content://gallery.provider/photo/7"), byteArrayOf(1, 2, 3))
        assertTrue(waitUntil { shown(a).any { it.msg_type == 2 && it.content!!.startsWith(server.baseUrl + "files/") } })
        pick(a, R.id.btn_pick_file, Uri.parse("content://downloads/document/报价单.pdf"), "%PDF-1.4".toByteArray())
        assertTrue(waitUntil { shown(a).any { it.msg_type == 4 && it.extra == "报价单.pdf" } })
        assertEquals(View.GONE, a.findViewById<View>(R.id.panel_more).visibility)

        // hold to speak: the recorder writes its file while held; a second or more is sent as voice
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(a, R.id.btn_voice_toggle)
        val hold = a.findViewById<TextView>(R.id.btn_hold_speak)
        val t = SystemClock.uptimeMillis()
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals("松开发送  上滑取消", hold.text.toString())
        val file = recorded(a)
        Thread.sleep(1100)
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertTrue(waitUntil { shown(a).any { it.msg_type == 3 && it.duration == 1 } })
        assertTrue(waitUntil { !file.exists() })
        val rows = a.findViewById<RecyclerView>(R.id.rv_chat)
        val texts = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_content).text.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("📎 报价单.pdf", "🎤 1″")))
        // playing the voice note, then leaving the chat, frees the player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shown(a).last { it.msg_type == 3 }.content!!), ShadowMediaPlayer.MediaInfo(5000, 0))
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_content) }.first { it.text.toString() == "🎤 1″" }.performClick()
        val player = ChatAdapter::class.java.getDeclaredField("currentPlayer").apply { isAccessible = true }.get(rows.adapter) as MediaPlayer
        a.supportFragmentManager.beginTransaction().remove(a.supportFragmentManager.fragments.filterIsInstance<MemberServiceFragment>().single()).commitNow()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun voiceNotesTooShortOrSwipedUpAreNotSent() {
        val a = openChat()
        val before = server.state.attaches.size
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(a, R.id.btn_voice_toggle)
        val hold = a.findViewById<TextView>(R.id.btn_hold_speak)
        val t = SystemClock.uptimeMillis()
        // let go at once: under a second is too short
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 500f, 0))
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10f, 500f, 0))
        assertEquals("太短了", ShadowToast.getTextOfLatestToast())
        // slide more than 80 dp up before letting go: cancelled, even after more than a second
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 500f, 0))
        val file = recorded(a)
        Thread.sleep(1100)
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10f, 500f - 81 * app.resources.displayMetrics.density, 0))
        assertEquals("已取消", ShadowToast.getTextOfLatestToast())
        assertEquals("按住 说话", hold.text.toString())
        waitUntil(1) { false }
        assertEquals(before, server.state.attaches.size)
        assertFalse(file.exists())
    }

    @Test
    @Config(shadows = [FailingRecorder::class])
    fun aRecorderThatFailsIsStillReleased() {
        FailingRecorder.released = 0
        FailingRecorder.failPrepare = false
        val a = openChat()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(a, R.id.btn_voice_toggle)
        val hold = a.findViewById<TextView>(R.id.btn_hold_speak)
        val t = SystemClock.uptimeMillis()
        // stop fails when let go (to send) or when the gesture is taken away; then prepare fails on press
        for (end in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)) {
            hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, end, 10f, 10f, 0))
        }
        FailingRecorder.failPrepare = true
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(3, FailingRecorder.released)
    }

    @Test
    fun dialSocketAuthsAndSendsTheDialResult() {
        signIn()
        val events = Collections.synchronizedList(mutableListOf<JSONObject>())
        val states = Collections.synchronizedList(mutableListOf<Boolean>())
        val socket = DialSocket(app.prefs.token, { events += it }, { states += it })
        socket.connect()
        assertTrue(waitUntil { events.any { it.optString("type") == "auth_ok" } })
        assertEquals(listOf(true), states.toList())
        socket.sendResult(201, "13957120481", 1, 35, "已接通")
        assertTrue(waitUntil { server.dialSocketMessages.any { it.get("type").asString == "dial_result" && it.get("number").asString == "13957120481" } })
        val result = server.dialSocketMessages.last { it.get("type").asString == "dial_result" }
        assertEquals(201, result.get("task_id").asInt)
        assertEquals(35, result.get("duration").asInt)
        assertEquals("已接通", result.get("remark").asString)
        socket.close()
        assertTrue(waitUntil { states.lastOrNull() == false })

        // a token the server does not know is refused
        val refused = mutableListOf<JSONObject>()
        val bad = DialSocket("no-such-token", { refused += it }, {})
        bad.connect()
        assertTrue(waitUntil { refused.any { it.optString("type") == "auth_fail" } })
        bad.close()
    }
}

/** A recorder whose stop fails (no audio captured) and whose prepare fails when asked (microphone busy); counts releases. */
@Implements(MediaRecorder::class)
class FailingRecorder : ShadowMediaRecorder() {
    companion object {
        var failPrepare = false
        var released = 0
    }

    @Implementation
    override fun prepare() { if (failPrepare) throw IOException("microphone busy") else super.prepare() }

    @Implementation
    override fun stop() { throw RuntimeException("stop failed") }

    @Implementation
    override fun release() { released++; super.release() }
}
