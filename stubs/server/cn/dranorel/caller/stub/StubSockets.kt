// Stand-in for the app's server (tests only): the chat socket (/ws/chat) and the dial socket (/ws/dial).
package cn.dranorel.caller.stub

import cn.dranorel.caller.util.ApiCrypto
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class StubSockets(private val stub: StubServer) {
    val dialMessages: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    private val all: MutableSet<WebSocket> = Collections.synchronizedSet(mutableSetOf())
    private val chatAuthed: MutableSet<WebSocket> = Collections.synchronizedSet(mutableSetOf())

    @Suppress("DEPRECATION")
    private fun parse(text: String): JsonObject? = try { JsonParser().parse(text).asJsonObject } catch (_: Exception) { null }
    private fun WebSocket.send(o: JsonObject) = send(gson.toJson(o))

    private abstract inner class Base : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { all += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { all -= webSocket; chatAuthed -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { all -= webSocket; chatAuthed -= webSocket }
    }

    val chat: WebSocketListener = object : Base() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = parse(text) ?: return
            when (o.s("type")) {
                "ping" -> webSocket.send(jo("type" to "pong"))
                "auth" -> if (stub.tokenValid(o.s("token"))) { chatAuthed += webSocket; webSocket.send(jo("type" to "auth_ok", "session_id" to 1)) }
                    else webSocket.send(jo("type" to "auth_fail", "msg" to "登录已过期"))
                "chat" -> if (webSocket !in chatAuthed) webSocket.send(jo("type" to "auth_fail", "msg" to "未认证")) else {
                    val m = synchronized(stub.state) { stub.newChat(1, o.i("msg_type").takeIf { it > 0 } ?: 1, o.s("content"), o.i("duration"), o.s("extra")) }
                    webSocket.send(jo("type" to "sent", "tmp_id" to o.s("tmp_id"), "msg" to m))
                }
            }
        }
    }

    /** Frames may come wrapped as {"e":...} by the app's own ApiCrypto; they are opened with that same class. */
    val dial: WebSocketListener = object : Base() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            var o = parse(text) ?: return
            if (o.has("e")) o = ApiCrypto.decrypt(1, o.s("e"))?.let { parse(it) } ?: return
            when (o.s("type")) {
                "ping" -> webSocket.send(jo("type" to "pong"))
                "auth" -> { dialMessages += o
                    webSocket.send(if (stub.tokenValid(o.s("token"))) jo("type" to "auth_ok") else jo("type" to "auth_fail", "msg" to "登录已过期")) }
                "dial_result" -> dialMessages += o
            }
        }
    }

    fun pushChat(o: JsonObject) = chatAuthed.toList().forEach { it.send(o) }

    fun closeAll() = all.toList().forEach { it.close(1001, "server shutdown") }
}
