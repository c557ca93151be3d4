/*
 * Keeps one WebSocket open to the build-configured dial endpoint and turns its traffic into
 * main-thread callbacks. connect opens a connection whose listener authenticates on open and
 * unwraps or answers incoming messages. On close or failure the listener schedules another connect
 * after a delay. The closed flag is one-way: after close, connect does nothing and no retry runs.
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
 * 拨号 WebSocket 连接。
 *  - 连接建立后发送 {type:auth, role:app, token} 认证；
 *  - 收到的消息可能是 {"e":"..."} 加密包，经 ApiCrypto 解密后处理；
 *  - 收 {"type":"ping"} 回 {"type":"pong"}，其余消息在主线程交给 onEvent；
 *  - 发 dial_result 回报拨号结果；
 *  - 连接关闭或失败后，若未主动关闭，延时自动重连。
 */
class DialSocket(
    private val token: String,
    private val onEvent: (JSONObject) -> Unit,
    private val onState: (Boolean) -> Unit,
) {

    companion object {
        private val WS_URL = BuildConfig.DIAL_WS_URL
        private const val RETRY_DELAY_MS = 3_000L
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS) // 保活
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // 长连接，不限读超时
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var closed = false

    fun connect() {
        if (closed) return
        val req = Request.Builder().url(WS_URL).build()
        // This stored socket is what sendResult and close act on; each reconnect replaces it.
        webSocket = client.newWebSocket(req, listener)
    }

    /** 发送拨号结果回报。 */
    fun sendResult(taskId: Int, number: String, status: Int, duration: Int, remark: String = "") {
        val msg = JSONObject().apply {
            put("type", "dial_result")
            put("task_id", taskId)
            put("number", number)
            put("status", status)
            put("duration", duration)
            if (remark.isNotEmpty()) put("remark", remark)
        }
        sendEnc(msg)
    }

    /** 统一发送出口：加密成功时用 {"e":"..."} 包装发送，否则明文。 */
    private fun sendEnc(msg: JSONObject, ws: WebSocket? = webSocket) {
        val enc = ApiCrypto.encrypt(ApiCrypto.CURRENT_VER, msg.toString())
        // If the socket is null, as before connect or after close, the message is silently
        // dropped.
        if (enc != null) ws?.send(JSONObject().put("e", enc).toString())
        else ws?.send(msg.toString())
    }

    fun close() {
        closed = true
        // Removes pending reconnect runnables as well as any queued state or event callbacks.
        mainHandler.removeCallbacksAndMessages(null)
        // Code 1000 is the normal-closure status.
        webSocket?.close(1000, "user closed")
        webSocket = null
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // 先发 auth 认证
            val auth = JSONObject().apply {
                put("type", "auth")
                put("role", "app")
                put("token", token)
            }
            // Uses the socket handed to the callback, so authentication goes out on this
            // connection and not on whatever the field holds.
            sendEnc(auth, webSocket)
            mainHandler.post { onState(true) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                var json = JSONObject(text)
                if (json.has("e")) {
                    // An "e" payload that cannot be decrypted drops the whole message.
                    val plain = ApiCrypto.decrypt(ApiCrypto.CURRENT_VER, json.getString("e")) ?: return
                    json = JSONObject(plain)
                }
                val type = json.optString("type")
                if (type == "ping") {
                    // The pong is sent directly in plain text, bypassing sendEnc.
                    webSocket.send(JSONObject().put("type", "pong").toString())
                } else {
                    // Any other type, including a missing one, goes to onEvent.
                    mainHandler.post { onEvent(json) }
                }
            } catch (_: Exception) {
                // 忽略非 JSON / 解密失败
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainHandler.post { onState(false) }
            // closed is checked again when the retry fires, so a close in between stops the
            // reconnect. Retries repeat every 3 seconds for as long as attempts keep failing.
            if (!closed) mainHandler.postDelayed({ if (!closed) connect() }, RETRY_DELAY_MS)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post { onState(false) }
            if (!closed) mainHandler.postDelayed({ if (!closed) connect() }, RETRY_DELAY_MS)
        }
    }
}
