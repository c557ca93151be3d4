/*
 * Keeps one OkHttp WebSocket to the chat server. On open it sends an auth frame with the member
 * token, answers server ping frames directly on the socket thread, and passes every other JSON
 * object to onEvent on the main thread. onState also runs on the main thread: true on open, false
 * on close or failure. Each failure schedules a delayed reconnect through the main Handler, up to
 * MAX_RETRY in a row. close sets a flag that stops connect and any pending retries.
 */
package cn.dranorel.caller.util

import android.os.Handler
import android.os.Looper
import cn.dranorel.caller.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 会话 WebSocket：连接后进行身份认证，并收发聊天消息。
 *
 *   - 连上后立即发 {"type": "auth", "role": "member", "token": "<token>"}
 *   - 收到 {"type": "ping"} 时回复 {"type": "pong"}，其他消息转交 onEvent
 *   - 连接失败时自动延迟重连，最多 MAX_RETRY 次；close() 后不再重连
 */
class ChatSocket(
    private val token: String,
    private val onEvent: (JSONObject) -> Unit,
    private val onState: (Boolean) -> Unit
) {
    companion object {
        private val WS_URL = BuildConfig.CHAT_WS_URL
        private const val MAX_RETRY = 5
        private const val RETRY_DELAY_MS = 3_000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 turns off read timeouts, so an idle socket stays open, while the
     * 20-second ping interval keeps it alive at the protocol level.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * These fields are volatile because listener callbacks run on OkHttp threads while connect and
     * close run on the caller's thread.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    private var closed = false

    @Volatile
    private var retryCount = 0

    private val listener = object : WebSocketListener() {
        override fun onOpen(ws: WebSocket, response: Response) {
            // Resetting on open means retryCount counts only consecutive failures.
            retryCount = 0
            val auth = JSONObject().apply {
                put("type", "auth")
                put("role", "member")
                put("token", token)
            }
            ws.send(auth.toString())
            mainHandler.post { onState(true) }
        }

        override fun onMessage(ws: WebSocket, text: String) {
            try {
                val obj = JSONObject(text)
                // optString returns an empty string when type is missing, so such messages go to
                // onEvent; text that is not JSON throws and is dropped.
                when (obj.optString("type")) {
                    "ping" -> ws.send(JSONObject().put("type", "pong").toString())
                    else -> mainHandler.post { onEvent(obj) }
                }
            } catch (_: Exception) { /* ignore malformed */ }
        }

        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            mainHandler.post { onState(false) }
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post { onState(false) }
            // Starting from 0, failures one to five each schedule a reconnect, taking retryCount
            // to 5; the sixth failure in a row stops retrying.
            if (!closed && retryCount < MAX_RETRY) {
                retryCount++
                // 延迟后重连
                mainHandler.postDelayed({ if (!closed) connect() }, RETRY_DELAY_MS)
            }
        }
    }

    fun connect() {
        if (closed) return
        val req = Request.Builder().url(WS_URL).build()
        // Each call opens a new socket that shares the same listener and counters.
        webSocket = client.newWebSocket(req, listener)
    }

    fun sendMsg(msgType: Int, content: String, duration: Int = 0, tmpId: String, extra: String = "") {
        val obj = JSONObject().apply {
            put("type", "chat")
            put("msg_type", msgType)
            put("content", content)
            put("duration", duration)
            put("tmp_id", tmpId)
            if (extra.isNotEmpty()) put("extra", extra)
        }
        // If no socket has been created yet, or after close, nothing is sent; extra is included
        // only when it is not empty.
        webSocket?.send(obj.toString())
    }

    fun sendText(content: String, tmpId: String) {
        // Text goes as msg_type 1, with duration 0 and no extra field.
        sendMsg(1, content, 0, tmpId)
    }

    fun close() {
        closed = true
        retryCount = 0
        // Removes pending reconnects and any queued onState or onEvent posts of this instance; the
        // Handler is per instance, so other instances are unaffected.
        mainHandler.removeCallbacksAndMessages(null)
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "user closed")
        webSocket = null
    }
}
