// Stand-in for the app's server (tests only): a MockWebServer on 127.0.0.1 answering every ApiService route and the two sockets.
package cn.dranorel.caller.stub

import cn.dranorel.caller.data.model.MarkType
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

/** One uploaded multipart file. */
class StubFile(val name: String, val fileName: String, val contentType: String, val bytes: ByteArray)

/** A request as the routes see it: query, token, and a body parsed from JSON, a form or multipart text parts. */
class StubRequest(val rr: RecordedRequest) {
    val url: HttpUrl = rr.requestUrl!!
    val token: String = rr.getHeader("Authorization")?.removePrefix("Bearer")?.trim() ?: ""
    val body = JsonObject()
    val files = mutableListOf<StubFile>()
    fun q(k: String) = url.queryParameter(k) ?: ""
    fun qi(k: String, def: Int = 0) = q(k).toIntOrNull() ?: def

    init {
        val ctype = rr.getHeader("Content-Type") ?: ""
        val raw = rr.body.readByteArray()
        val text = String(raw, Charsets.UTF_8)
        when {
            ctype.startsWith("multipart/") -> MultipartReader(Buffer().write(raw), ctype.toMediaTypeOrNull()?.parameter("boundary") ?: "").use { r ->
                while (true) {
                    val p = r.nextPart() ?: break
                    val cd = p.headers["Content-Disposition"] ?: ""
                    val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: ""
                    val fileName = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                    val bytes = p.body.readByteArray()
                    if (fileName == null) body[name] = String(bytes, Charsets.UTF_8).trim().removeSurrounding("\"")
                    else files += StubFile(name, fileName, p.headers["Content-Type"] ?: "application/octet-stream", bytes)
                }
            }
            ctype.contains("x-www-form-urlencoded") -> text.split('&').filter { it.isNotEmpty() }.forEach {
                body[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            text.isNotBlank() -> try {
                @Suppress("DEPRECATION")
                val e = JsonParser().parse(text)
                if (e.isJsonObject) e.asJsonObject.entrySet().forEach { (k, v) -> body.add(k, v) } else body.add("_", e)
            } catch (_: Exception) { }
        }
    }
}

class StubServer private constructor() {
    val server = MockWebServer()
    val state: StubState = StubState.load()
    /** Billing always answers unpaid; only a test may set this to see the paid answers. */
    @Volatile var paid = false
    /** A route key (e.g. "apptask/task_list") whose calls get no answer: the connection drops half a second in; only a test sets it. */
    @Volatile var dropped: String? = null
    /** Bodies of remote_dial_callback calls, in order. */
    val dialCallbacks: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    private val sockets = StubSockets(this)
    /** Messages the dial socket got (auth, dial_result), as plain JSON. */
    val dialSocketMessages: MutableList<JsonObject> get() = sockets.dialMessages
    lateinit var baseUrl: String
        private set

    companion object {
        fun start(): StubServer = StubServer().apply {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            baseUrl = "http://127.0.0.1:${server.port}/"
            System.setProperty("caller.api.base", baseUrl)
            System.setProperty("caller.chat.ws", "ws://127.0.0.1:${server.port}/ws/chat")
            System.setProperty("caller.dial.ws", "ws://127.0.0.1:${server.port}/ws/dial")
        }
    }

    fun shutdown() { sockets.closeAll(); server.shutdown() }

    /** Forgets every token handed out, so agent routes answer code 401 after this. */
    fun expireTokens() = synchronized(state) { state.tokens.clear() }

    /** Queues a remote dial command for standby poll (or heartbeat) to hand out; returns its dial_id. */
    fun queueDialCommand(phone: String, customerId: Int = 0, customerName: String = "", taskId: Int = 0): Int = synchronized(state) {
        val id = state.id()
        state.dialCommands += jo("dial_id" to id, "phone" to phone, "customer_id" to customerId, "customer_name" to customerName, "task_id" to taskId, "status" to 0)
        id
    }

    /** Routes (keys as in [routes]) that fail once: the HTTP status to answer, after how many requests still answered. */
    private val failNext: MutableMap<String, Pair<Int, Int>> = Collections.synchronizedMap(mutableMapOf())
    /** The request to the route [key] after the next [skip] answers HTTP 500, so the app's call throws. */
    fun breakNext(key: String, skip: Int = 0) { failNext[key] = 500 to skip }
    /** The next request to the route [key] answers code 1 in the envelope: a response that is not successful. */
    fun refuseNext(key: String) { failNext[key] = 200 to 0 }

    /** Marks a queued or running command cancelled (dial_status answers 5). */
    fun cancelDialCommand(dialId: Int) = synchronized(state) { state.dialCommands.find { it.i("dial_id") == dialId }?.set("status", 5) }

    /** A message from the service side: kept in chat history and pushed as {"type":"msg"} to open chat sockets. */
    fun pushChatMessage(content: String) {
        val m = synchronized(state) { newChat(2, 1, content, 0, "") }
        sockets.pushChat(jo("type" to "msg", "msg" to m))
    }

    internal fun newChat(fromType: Int, msgType: Int, content: String, duration: Int, extra: String): JsonObject {
        val m = jo("id" to state.id(), "session_id" to 1, "from_type" to fromType, "msg_type" to msgType, "content" to content,
            "duration" to duration, "create_time" to now(), "extra" to extra, "read" to (fromType == 1))
        state.chat += m
        return m
    }

    internal fun tokenValid(token: String) = synchronized(state) { token.isNotEmpty() && state.tokens.containsKey(token) }

    private fun envelope(code: Int, msg: String, data: Any?, http: Int = 200) = MockResponse().setResponseCode(http)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(jo("code" to code, "msg" to msg, "data" to data)))

    private fun handle(rr: RecordedRequest): MockResponse {
        val url = rr.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        when {
            path == "/ws/chat" -> return MockResponse().withWebSocketUpgrade(sockets.chat)
            path == "/ws/dial" -> return MockResponse().withWebSocketUpgrade(sockets.dial)
            path.startsWith("/files/") -> return synchronized(state) { state.files[path] }?.let { (type, bytes) ->
                MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
            } ?: MockResponse().setResponseCode(404)
            path.startsWith("/pay/") -> return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>测试支付页：订单未支付</p></body></html>")
        }
        val key = if (path.endsWith("/index.php")) "${url.queryParameter("m")}/${url.queryParameter("f") ?: url.queryParameter("a")}"
        else path.substringAfter("/api/v1/", "")
        if (key == dropped) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST).also { Thread.sleep(500) }
        val route = routes[key] ?: return envelope(404, "接口不存在: $key", null, 404)
        failNext[key]?.let { (http, skip) ->
            if (skip > 0) failNext[key] = http to skip - 1 else { failNext.remove(key); return envelope(1, "测试失败", null, http) }
        }
        return try {
            val r = StubRequest(rr)
            synchronized(state) {
                if (key !in open && !state.tokens.containsKey(r.token)) fail("登录已过期，请重新登录", 401)
                envelope(0, "ok", route(r))
            }
        } catch (e: StubError) {
            envelope(e.code, e.message ?: "", null)
        } catch (e: Exception) {
            envelope(500, "服务器错误: $e", null)
        }
    }

    private val open = setOf("appauth/login", "appauth/check_account", "appauth/check_version", "auth/register", "auth/pwd_login")

    private fun newToken(kind: String) = ("st" + java.util.UUID.randomUUID().toString().replace("-", "")).also { state.tokens[it] = kind }

    private fun fileUrl(f: StubFile, type: String): JsonObject {
        val id = state.id()
        val u = baseUrl.toHttpUrl().newBuilder().addPathSegment("files").addPathSegment(id.toString()).addPathSegment(f.fileName.ifEmpty { "file" }).build()
        state.files[u.encodedPath] = f.contentType to f.bytes
        val a = jo("id" to id, "file_type" to type, "file_name" to f.fileName, "file_size" to f.bytes.size.toLong(), "created_at" to now(), "url" to u.toString())
        state.attaches += a
        return a
    }

    private fun StubRequest.file(): StubFile = files.firstOrNull() ?: fail("未收到文件")

    private fun page(list: List<JsonObject>, page: Int, size: Int, sizeKey: String = "page_size") = jo("total" to list.size, "page" to page,
        sizeKey to size, "list" to list.drop((page.coerceAtLeast(1) - 1) * size.coerceAtLeast(1)).take(size.coerceAtLeast(1)))

    private fun task(id: Int) = state.tasks.find { it.i("id") == id } ?: fail("任务不存在")

    private fun numberOf(b: JsonObject): JsonObject =
        listOf("task_number_id", "number_id", "id").map { b.i(it) }.firstOrNull { it > 0 }?.let { id -> state.numbers.find { it.i("id") == id } }
            ?: state.numbers.find { it.i("task_id") == b.i("task_id") && it.s("phone") == b.s("phone") && b.s("phone").isNotEmpty() }
            ?: fail("号码不存在")

    private fun report(b: JsonObject): Int {
        val phone = b.s("phone").ifEmpty { fail("号码不能为空") }
        val cust = state.customerBy(b.i("customer_id"), phone)
        val rename = b.s("customer_name_update").trim()
        val intention = b.s("intention").ifEmpty { b.s("intention_level") }
        cust?.let { if (rename.isNotEmpty()) it["name"] = rename; if (intention.isNotEmpty()) it["intention"] = intention }
        state.numbers.filter { it.s("phone") == phone && (b.i("task_id") == 0 || it.i("task_id") == b.i("task_id")) }.forEach {
            it["status"] = 1
            if (b.i("status") != 1) it["retry_count"] = it.i("retry_count") + 1
            if (intention.isNotEmpty()) it["intention"] = intention
            if (rename.isNotEmpty()) it["customer_name"] = rename
        }
        val t = b.l("call_time").let { if (it > 100_000_000_000L) it / 1000 else if (it <= 0) now() else it }
        val id = state.id()
        state.calls += jo("id" to id, "task_id" to b.i("task_id"), "customer_id" to (cust?.i("id") ?: 0), "phone" to phone,
            "customer_name" to (cust?.s("name") ?: rename), "call_time" to t, "connect_time" to b.l("connect_time"), "duration" to b.i("duration"),
            "status" to b.i("status"), "fail_reason" to b.s("fail_reason").ifEmpty { "none" }, "intention" to intention, "remark" to b.s("remark"),
            "dial_mode" to (b.i("dial_mode").takeIf { it > 0 } ?: 1), "sim_slot" to b.i("sim_slot"), "device_id" to b.s("device_id"),
            "local_task_name" to b.s("local_task_name"), "recording_url" to "")
        return id
    }

    private fun detail(c: JsonObject?, phone: String, follows: List<JsonObject>) = jo("customer" to c?.let { state.customerInfo(it, if (it.has("is_mine")) 1 else it.i("status")) },
        "call_logs" to state.callsOf(if (c == null || c.has("is_mine")) 0 else c.i("id"), c?.s("phone") ?: phone).map { state.callLog(it) },
        "follows" to follows.sortedByDescending { it.l("created_at") })

    private fun follow(key: String, id: Int, content: String, intention: String) = jo("id" to state.id(), key to id, "content" to content,
        "intention" to intention, "agent_name" to state.agent.s("real_name"), "created_at" to now()).also { state.follows += it }

    private fun mark(phone: String) = state.markOf(phone) ?: jo("phone" to phone, "mark" to "", "mark_count" to 0, "risk" to "none", "type" to "none",
        "location" to "", "platforms" to emptyList<Int>()).also { if (phone.isNotEmpty()) state.marks += it }

    private fun memberLogin(m: JsonObject) = memberInfo(m).apply { this["token"] = newToken("member:${m.i("id")}"); this["expire_time"] = now() + 30 * 86400 }

    private fun memberInfo(m: JsonObject): JsonObject {
        val bound = m.i("company_id") == state.company.i("id") && m.i("company_id") > 0
        return jo("member" to jo("id" to m.i("id"), "phone" to m.s("phone"), "nickname" to m.s("nickname"), "avatar" to "", "vip_level" to m.i("vip_level"),
            "vip_expire" to 0, "balance" to m.s("balance").ifEmpty { "0.00" }, "created_at" to m.l("created_at")),
            "has_call_permission" to bound, "can_use_call" to bound,
            "company" to if (bound) jo("company_id" to state.company.i("id"), "company_name" to state.company.s("company_name"),
                "company_code" to state.company.s("company_code"), "agent_id" to state.agent.i("id"), "role" to "agent") else null)
    }

    private fun member(r: StubRequest) = state.memberOf(r.token) ?: fail("请先登录会员账号")

    private fun order(id: Int) = state.orders.find { it.i("order_id") == id } ?: fail("订单不存在")

    private fun orderView(o: JsonObject) = o.copy().apply {
        this["state"] = if (paid) 1 else 0; this["state_text"] = if (paid) "已支付" else "待支付"; this["pay_time"] = if (paid) now() else 0L
        this["platform_count"] = list("items").size
    }

    private fun payAnswer(orderNo: String, method: String, amount: Double) = jo("need_pay" to true,
        "pay_type" to if (method.contains("ali")) "form" else "url", "pay_url" to "${baseUrl}pay/$orderNo",
        "form_html" to "<form action=\"${baseUrl}pay/$orderNo\" method=\"post\"><input type=\"submit\" value=\"支付\"/></form>",
        "order_no" to orderNo, "pay_amount" to amount)

    private infix fun String.by(h: (StubRequest) -> Any?) = Pair(this, h)

    private val routes: Map<String, (StubRequest) -> Any?> = mapOf(
        // ---- agent auth ----
        "appauth/login" by { r ->
            val b = r.body; val a = state.account
            if (!b.s("company_code").trim().equals(a.s("company_code"), true)) fail("企业编码不存在")
            if (b.s("username").trim() != a.s("username") || b.s("password") != a.s("password")) fail("账号或密码错误")
            jo("token" to newToken("agent"), "expire_time" to now() + 7 * 86400, "agent_info" to state.agent, "company_info" to state.company,
                "features" to state.features, "oem_brand" to null, "sign_key" to null)
        },
        "appauth/heartbeat" by { r ->
            state.lastHeartbeat = r.body
            val cmd = state.dialCommands.firstOrNull { it.i("status") == 0 }?.also { it["status"] = 1 }
            jo("server_time" to now(), "remote_dial" to cmd?.copy()?.apply { remove("status") })
        },
        "appauth/check_version" by { r ->
            val v = state.version.copy().apply { if (!s("download_url").startsWith("http")) this["download_url"] = baseUrl + s("download_url") }
            // the app sends its version name in X-App-Version
            val mine = (r.rr.getHeader("X-App-Version") ?: "").split('.').map { it.toIntOrNull() ?: 0 }
            val latest = v.s("version_name").split('.').map { it.toIntOrNull() ?: 0 }
            val has = (0 until maxOf(mine.size, latest.size)).map { latest.getOrElse(it) { 0 } - mine.getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it > 0 } ?: false
            jo("has_update" to has, "force_update" to (has && v.i("force_update") == 1), "latest_version" to v)
        },
        "appauth/logout" by { r -> state.tokens.remove(r.token); null },
        "appauth/check_account" by { r ->
            val values = r.body.entrySet().map { it.value.takeIf { v -> v.isJsonPrimitive }?.asString ?: "" }
            val hit = values.any { it.isNotEmpty() && (it == state.account.s("username") || it == state.agent.s("phone")) }
            val list = if (hit) listOf(jo("company_code" to state.company.s("company_code"), "company_name" to state.company.s("company_name"),
                "company_status" to state.company.i("company_status"))) else emptyList()
            jo("companies" to list, "count" to list.size)
        },
        "appauth/upload_log" by { r ->
            val a = fileUrl(r.file(), "log")
            state.logUploads += r.body.copy().apply { this["attach_id"] = a.i("id"); this["url"] = a.s("url") }
            jo("url" to a.s("url"))
        },
        "appuser/info" by { _ ->
            state.agent.copy().apply { this["company_name"] = state.company.s("company_name"); this["company_code"] = state.company.s("company_code")
                this["expire_date"] = state.company.s("expire_date") }
        },
        "appuser/change_pwd" by { r ->
            val p = r.body.s("new_password")
            if (p.length < 6) fail("新密码至少6位")
            state.account["password"] = p; null
        },
        // ---- stats / tasks ----
        "appstat/today" by { _ ->
            val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
            val today = state.calls.filter { it.l("call_time") >= start }
            val conn = today.filter { it.i("status") == 1 }
            val dur = conn.sumOf { it.i("duration") }
            jo("today_calls" to today.size, "today_connected" to conn.size,
                "connect_rate" to if (today.isEmpty()) 0f else Math.round(conn.size * 1000f / today.size) / 10f,
                "total_duration" to dur, "avg_duration" to if (conn.isEmpty()) 0 else dur / conn.size,
                "intention_a" to today.count { it.s("intention") == "A" }, "intention_b" to today.count { it.s("intention") == "B" },
                "active_tasks" to state.tasks.filter { it.i("status") == 1 }.map { state.taskItem(it) }.map {
                    jo("id" to it.i("id"), "task_name" to it.s("task_name"), "assigned" to it.i("my_assigned"), "called" to it.i("my_called"), "progress" to it.i("progress"))
                })
        },
        "apptask/task_list" by { r ->
            state.tasks.filter { r.q("status").isEmpty() || it.i("status") == r.qi("status") }.map { state.taskItem(it) }
        },
        "apptask/numbers" by { r ->
            val t = task(r.qi("task_id"))
            val hide = state.features.b("phone_hidden")
            val ns = state.numbers.filter { it.i("task_id") == t.i("id") && (r.q("mode") != "dial" || it.i("status") == 0) }.map { n ->
                val p = n.s("phone")
                jo("id" to n.i("id"), "customer_id" to n.i("customer_id"), "phone" to p,
                    "display_phone" to if (hide && p.length == 11) p.take(3) + "****" + p.takeLast(4) else p,
                    "customer_name" to (state.customerBy(n.i("customer_id"), "")?.s("name") ?: n.s("customer_name")),
                    "intention" to n.s("intention"), "area" to n.s("area"), "remark" to n.s("remark"), "retry_count" to n.i("retry_count"))
            }
            page(ns, r.qi("page", 1), r.qi("page_size", 50))
        },
        "apptask/sync_local" by { r ->
            val synced = r.body.list("tasks").map { t ->
                val id = state.syncedLocal.getOrPut(t.i("local_id")) { state.id() }
                state.tasks.removeAll { it.i("id") == id }
                state.tasks += jo("id" to id, "task_name" to t.s("task_name"), "status" to t.i("status"), "source" to "local",
                    "call_time_start" to state.features.s("call_time_start"), "call_time_end" to state.features.s("call_time_end"), "max_retry" to 0,
                    "local_id" to t.i("local_id"), "local_total" to t.i("total"), "local_called" to t.i("called"), "local_connected" to t.i("connected"))
                state.numbers.removeAll { it.i("task_id") == id }
                t.list("customers").forEach { c ->
                    state.numbers += jo("id" to state.id(), "task_id" to id, "customer_id" to (state.customerBy(0, c.s("phone"))?.i("id") ?: 0),
                        "phone" to c.s("phone"), "customer_name" to c.s("name"), "intention" to "", "area" to "", "remark" to "", "retry_count" to 0, "status" to c.i("status"))
                }
                jo("local_id" to t.i("local_id"), "server_task_id" to id)
            }
            jo("synced" to synced, "count" to synced.size)
        },
        "apptask/skip" by { r -> numberOf(r.body)["status"] = 2; null },
        "apptask/task_settings" by { r ->
            val t = task(r.qi("task_id"))
            jo("dial_interval" to 5, "sim_slot" to 0, "anti_block_mode" to 0, "max_daily_calls" to 200, "show_report_popup" to 1).apply {
                state.taskSettings[t.i("id")]?.entrySet()?.forEach { (k, v) -> add(k, v) }
            }
        },
        "apptask/save_task_settings" by { r ->
            val t = task(r.body.i("task_id"))
            val s = state.taskSettings.getOrPut(t.i("id")) { JsonObject() }
            listOf("dial_interval", "sim_slot", "anti_block_mode", "max_daily_calls", "show_report_popup").filter { r.body.has(it) }.forEach { s[it] = r.body.i(it) }
            null
        },
        "apptask/check_status" by { r ->
            val t = state.taskItem(task(r.qi("task_id")))
            val ns = state.numbers.filter { it.i("task_id") == t.i("id") }
            jo("task_status" to t.i("status"), "should_stop" to (t.i("status") != 1), "called" to ns.count { it.i("status") != 0 }, "total" to ns.size)
        },
        "apptask/update_remark" by { r -> numberOf(r.body)["remark"] = r.body.s("remark"); null },
        "apptask/set_current" by { r -> state.currentDial = r.body; null },
        // ---- calls ----
        "appcall/report" by { r -> jo("call_log_id" to report(r.body)) },
        "appcall/batch_report" by { r ->
            val recs = r.body.list("records")
            recs.forEach { report(it) }
            mapOf("total" to recs.size, "success" to recs.size)
        },
        "appcall/remote_dial_callback" by { r ->
            dialCallbacks += r.body
            state.dialCommands.find { it.i("dial_id") == r.body.i("dial_id") }?.set("status", r.body.i("status"))
            null
        },
        "appcall/history" by { r ->
            val list = state.calls.filter { r.q("date").isEmpty() || fmtTime(it.l("call_time")).startsWith(r.q("date")) }
                .sortedByDescending { it.l("call_time") }.map { c ->
                    jo("id" to c.i("id"), "phone" to c.s("phone"), "customer_name" to (state.customerBy(c.i("customer_id"), "")?.s("name") ?: c.s("customer_name")),
                        "call_time" to c.l("call_time"), "duration" to c.i("duration"), "status" to c.i("status"), "fail_reason" to c.s("fail_reason"),
                        "intention" to c.s("intention"), "remark" to c.s("remark"), "dial_mode" to c.i("dial_mode"))
                }
            page(list, r.qi("page", 1), r.qi("page_size", 20))
        },
        "appupload/recording" by { r ->
            val call = state.calls.find { it.i("id") == r.body.i("call_log_id") } ?: fail("通话记录不存在")
            val a = fileUrl(r.file(), "recording")
            call["recording_url"] = a.s("url")
            mapOf("url" to a.s("url"), "call_log_id" to call.i("id"))
        },
        // ---- customers (leads) ----
        "appcustomer/save_from_call" by { r ->
            val b = r.body
            val phone = b.s("phone").ifEmpty { fail("号码不能为空") }
            val c = state.customerBy(0, phone) ?: jo("id" to state.id(), "phone" to phone, "name" to "", "intention" to "", "remark" to "", "status" to 1)
                .also { state.customers += it }
            if (b.s("name").isNotBlank()) c["name"] = b.s("name").trim()
            if (b.s("intention").isNotEmpty()) c["intention"] = b.s("intention")
            state.calls.filter { it.s("phone") == phone || it.i("id") == b.i("call_log_id") }.forEach { it["customer_id"] = c.i("id"); it["customer_name"] = c.s("name") }
            state.numbers.filter { it.s("phone") == phone }.forEach { it["customer_id"] = c.i("id"); it["customer_name"] = c.s("name") }
            jo("customer_id" to c.i("id"))
        },
        "appcustomer/my_list" by { r ->
            val kw = r.q("keyword").trim()
            val list = state.customers.filter { (kw.isEmpty() || it.s("name").contains(kw) || it.s("phone").contains(kw)) &&
                (r.q("status").isEmpty() || it.s("status") == r.q("status")) }.map { state.customerInfo(it) }.sortedByDescending { it.l("last_call_time") }
            page(list, r.qi("page", 1), r.qi("page_size", 20))
        },
        "appcustomer/detail" by { r ->
            val c = state.customerBy(r.qi("customer_id"), r.q("phone"))
            detail(c, r.q("phone"), c?.let { x -> state.follows.filter { it.i("customer_id") == x.i("id") } } ?: emptyList())
        },
        "appcustomer/add_follow" by { r ->
            val b = r.body
            val content = b.s("content").trim().ifEmpty { fail("跟进内容不能为空") }
            val c = state.customerBy(b.i("customer_id"), b.s("phone")) ?: b.s("phone").takeIf { it.isNotEmpty() }?.let {
                jo("id" to state.id(), "phone" to it, "name" to "", "intention" to "", "remark" to "", "status" to 1).also { n -> state.customers += n }
            } ?: fail("客户不存在")
            follow("customer_id", c.i("id"), content, b.s("intention").ifEmpty { c.s("intention") }); null
        },
        "appcustomer/update_name" by { r ->
            val c = state.customerBy(r.body.i("customer_id"), r.body.s("phone")) ?: fail("客户不存在")
            c["name"] = r.body.s("name").trim().ifEmpty { fail("姓名不能为空") }
            state.numbers.filter { it.i("customer_id") == c.i("id") }.forEach { it["customer_name"] = c.s("name") }
            null
        },
        // ---- clients ----
        "appclient/my_list" by { r ->
            val kw = r.q("keyword").trim()
            val list = state.clients.filter { (kw.isEmpty() || it.s("name").contains(kw) || it.s("phone").contains(kw)) &&
                (r.q("intention").isEmpty() || it.s("intention") == r.q("intention")) }.sortedByDescending { it.l("last_follow_time") }
            page(list, r.qi("page", 1), r.qi("page_size", 20))
        },
        "appclient/detail" by { r ->
            val c = state.clients.find { it.i("id") == r.qi("id") } ?: fail("客户不存在")
            detail(c, c.s("phone"), state.follows.filter { it.i("client_id") == c.i("id") })
        },
        "appclient/add_follow" by { r ->
            val b = r.body
            val c = state.clients.find { it.i("id") == b.i("id") } ?: fail("客户不存在")
            follow("client_id", c.i("id"), b.s("content").trim().ifEmpty { fail("跟进内容不能为空") }, b.s("intention").ifEmpty { c.s("intention") })
            if (b.s("intention").isNotEmpty()) c["intention"] = b.s("intention")
            c["last_follow_time"] = now()
            c["next_follow_time"] = if (b.i("next_days") > 0) now() + b.i("next_days") * 86400L else 0L
            null
        },
        // ---- config / standby ----
        "appconfig/rules" by { _ -> state.dialRules },
        "appconfig/features" by { _ -> state.features },
        "appstandby/poll" by { _ ->
            state.dialCommands.firstOrNull { it.i("status") == 0 }?.let { it["status"] = 1; it.copy().apply { remove("status"); this["has_command"] = true } }
                ?: jo("has_command" to false)
        },
        "appstandby/dial_status" by { r -> jo("status" to (state.dialCommands.find { it.i("dial_id") == r.qi("id") } ?: fail("命令不存在")).i("status")) },
        // ---- feedback ----
        "appfeedback/submit" by { r ->
            val b = r.body
            val content = b.s("content").trim().ifEmpty { fail("请填写反馈内容") }
            val id = state.id()
            state.feedbacks += jo("id" to id, "type" to b.s("type"), "title" to b.s("title").ifEmpty { content.take(20) }, "content" to content,
                "status" to "pending", "source" to "app", "created_at" to now(), "updated_at" to now())
            b.get("log_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { e -> state.attaches.find { it.i("id") == e.asInt }?.set("feedback_id", id) }
            jo("feedback_id" to id)
        },
        "appfeedback/list_feedback" by { r ->
            val list = state.feedbacks.sortedByDescending { it.i("id") }.map { f ->
                f.copy().apply { remove("content"); this["created_time"] = fmtTime(f.l("created_at")); this["reply_count"] = state.replies.count { it.i("feedback_id") == f.i("id") } }
            }
            page(list, r.qi("page", 1), 20).apply { remove("page_size") }
        },
        "appfeedback/detail" by { r ->
            val f = state.feedbacks.find { it.i("id") == r.qi("id") } ?: fail("反馈不存在")
            jo("feedback" to f.copy().apply { this["created_time"] = fmtTime(f.l("created_at")) },
                "attaches" to state.attaches.filter { it.i("feedback_id") == f.i("id") },
                "replies" to state.replies.filter { it.i("feedback_id") == f.i("id") }.map { it.copy().apply { this["created_time"] = fmtTime(l("created_at")) } })
        },
        "appfeedback/do_reply" by { r ->
            val f = state.feedbacks.find { it.i("id") == r.body.i("feedback_id") } ?: fail("反馈不存在")
            val id = state.id()
            state.replies += jo("id" to id, "feedback_id" to f.i("id"), "from_type" to "user", "content" to r.body.s("content").trim().ifEmpty { fail("回复内容不能为空") },
                "created_at" to now())
            f["status"] = "pending"; f["updated_at"] = now()
            mapOf("reply_id" to id)
        },
        "appfeedback/upload_log" by { r -> jo("attach_id" to fileUrl(r.file(), "log").i("id")) },
        // ---- caller id / marks (api/v1) ----
        "caller/identify" by { r ->
            val m = state.markOf(r.q("phone"))?.takeIf { it.s("mark").isNotEmpty() }
            // The app reads type as none, enterprise (a company's number) or mark.
            jo("phone" to r.q("phone"), "type" to (m?.let { if (it.s("type") == "company") "enterprise" else "mark" } ?: "none"), "display" to (m?.let { it.s("company_name").ifEmpty { it.s("mark") } } ?: ""),
                "company_name" to (m?.s("company_name") ?: ""), "mark" to (m?.s("mark") ?: ""), "mark_count" to (m?.i("mark_count") ?: 0),
                "risk" to (m?.s("risk") ?: "none"), "source" to if (m != null) "cloud" else "")
        },
        "caller/correct" by { r -> state.markReports += r.body.copy().apply { this["kind"] = "correct" }; null },
        "caller/report" by { r ->
            val b = r.body
            val phone = b.s("phone").trim().ifEmpty { fail("号码不能为空") }
            // mark_type_id -1 asks to withdraw a mark (note names it): kept as a request, the mark stays.
            if (b.i("mark_type_id") == -1) { state.markReports += b.copy().apply { this["kind"] = "revoke" }; return@by null }
            val t = MarkType.fromId(b.i("mark_type_id")) ?: fail("标记类型不存在")
            mark(phone).apply {
                this["mark"] = if (t == MarkType.CUSTOM) b.s("note").ifEmpty { t.label } else t.label
                this["mark_count"] = i("mark_count") + 1
                this["risk"] = listOf("none", "low", "mid", "high")[t.risk.coerceIn(0, 3)]
                this["type"] = when (t.category) { 4 -> "fraud"; 1 -> "spam"; else -> "company" }
            }
            state.markReports += b.copy().apply { this["kind"] = "report" }; null
        },
        "caller/batch_check" by { r ->
            r.body.get("phones")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty().associateWith { p ->
                state.markOf(p)?.let { jo("mark" to it.s("mark"), "mark_count" to it.i("mark_count"), "risk" to it.s("risk"), "type" to it.s("type")) }
                    ?: jo("mark" to "", "mark_count" to 0, "risk" to "none", "type" to "none")
            }
        },
        "mark/query" by { r ->
            val phone = r.q("phone").trim().ifEmpty { fail("号码不能为空") }
            if (phone.length < 7 || Regex("(400|800)\\d{7}|95\\d{3,6}").matches(phone)) return@by jo("phone" to phone, "type" to "service_number",
                "tip" to "「$phone」是服务热线或短号，不在手机标记查询范围内", "marks" to emptyList<Any>())
            // A number's first query starts the platforms' lookups (querying); the app's next query finds them done.
            // Unpaid queries of new numbers use the day's free quota; with none left the answer is code 4010.
            val seen = state.markQueried.getOrDefault(phone, 0)
            if (seen == 0 && !paid && state.queryQuota <= 0) fail("今日免费查询次数已用完，开通会员可无限查询", 4010)
            if (seen == 0 && !paid) state.queryQuota--
            state.markQueried[phone] = seen + 1
            val querying = seen == 0
            val m = state.markOf(phone)
            val ids = m?.get("platforms")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: emptyList()
            val items = state.platforms.map { p ->
                val has = p.i("platform_id") in ids
                jo("platform_id" to p.i("platform_id"), "code" to p.s("code"), "platform_name" to p.s("platform_name"),
                    "mark" to if (has && paid) m?.s("mark") else "", "has_mark" to has, "query_state" to if (querying) 1 else 2, "cancel_price" to p.get("cancel_price").asDouble,
                    "can_cancel" to has, "icon" to "", "mutex_group" to p.s("mutex_group"), "locked" to !paid)
            }
            jo("phone" to phone, "location" to (m?.s("location") ?: ""), "type" to (m?.s("type") ?: "none"),
                "tip" to if (paid) "" else "支付后查看各平台标记详情", "is_vip" to false, "query_remaining" to state.queryQuota, "querying" to querying,
                "marked_count" to ids.size, "platform_count" to state.platforms.size, "marks" to items, "paid" to paid, "paid_type" to if (paid) "single" else "",
                "need_pay" to !paid, "query_price" to 9.9, "valid_days" to 30)
        },
        "mark/query_pay" by { r ->
            if (paid) jo("already_paid" to true, "need_pay" to false)
            else payAnswer("Q${state.id()}", r.body.s("pay_method"), 9.9).apply { this["already_paid"] = false }
        },
        "mark/query_pay_status" by { _ -> jo("paid" to paid, "expire_time" to if (paid) now() + 30 * 86400 else 0L) },
        "mark/cancel_submit" by { r ->
            val b = r.body
            val ids = b.get("platform_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty().ifEmpty { fail("请选择要注销的平台") }
            val items = state.platforms.filter { it.i("platform_id") in ids }.map { p ->
                jo("item_id" to state.id(), "platform_id" to p.i("platform_id"), "platform_name" to p.s("platform_name"), "platform_icon" to "",
                    "mark_name" to (state.markOf(b.s("mobile"))?.s("mark") ?: ""), "price" to p.get("cancel_price").asDouble, "state" to 0, "state_text" to "待处理",
                    "refund_state" to 0, "refund_state_text" to "", "refund_amount" to 0.0, "refund_time" to 0, "finish_time" to 0, "fail_reason" to "")
            }
            val total = items.sumOf { it.get("price").asDouble }
            val id = state.id()
            state.orders += jo("order_id" to id, "order_no" to "C$id", "query_mobile" to b.s("mobile"), "total_price" to total, "discount" to 0.0,
                "pay_price" to total, "create_time" to now(), "source" to "app", "customer_type" to "member", "items" to items)
            jo("order_id" to id, "order_no" to "C$id", "total" to total, "discount" to 0.0, "pay_amount" to total, "need_pay" to !paid)
        },
        // ---- member auth / orders ----
        "auth/register" by { r ->
            val phone = r.body.s("phone").trim()
            if (!Regex("1\\d{10}").matches(phone)) fail("手机号格式不正确")
            if (r.body.s("password").length < 6) fail("密码至少6位")
            if (state.members.any { it.s("phone") == phone }) fail("该手机号已注册")
            val m = jo("id" to state.id(), "phone" to phone, "password" to r.body.s("password"), "nickname" to "", "vip_level" to 0, "balance" to "0.00",
                "created_at" to now(), "company_id" to 0)
            state.members += m
            memberLogin(m)
        },
        "auth/pwd_login" by { r ->
            val m = state.members.find { it.s("phone") == r.body.s("phone").trim() && it.s("password") == r.body.s("password") } ?: fail("手机号或密码错误")
            memberLogin(m)
        },
        "user/info" by { r -> memberInfo(member(r)) },
        "user/bind_company" by { r ->
            val m = member(r)
            if (!r.body.s("company_code").trim().equals(state.company.s("company_code"), true)) fail("企业编码不存在")
            val already = m.i("company_id") == state.company.i("id")
            m["company_id"] = state.company.i("id")
            jo("already" to already, "pending" to false, "company_name" to state.company.s("company_name"), "msg" to if (already) "已绑定" else "绑定成功")
        },
        "user/apply_call" by { r ->
            state.callApplies += r.body.copy().apply { this["member_id"] = state.memberOf(r.token)?.i("id") ?: 0 }
            jo("already" to false, "pending" to true, "company_name" to state.company.s("company_name"), "msg" to "已提交申请，等待企业审核")
        },
        "order/pay" by { r ->
            val o = order(r.body.i("order_id"))
            if (paid) jo("need_pay" to false, "order_no" to o.s("order_no")) else payAnswer(o.s("order_no"), r.body.s("pay_method"), o.get("pay_price").asDouble)
        },
        "order/pay_status" by { r -> orderView(order(r.qi("order_id"))).let { jo("paid" to paid, "state" to it.i("state"), "state_text" to it.s("state_text"), "pay_time" to it.l("pay_time")) } },
        "order/detail" by { r -> orderView(order(r.qi("order_id"))) },
        "order/lists" by { r ->
            page(state.orders.sortedByDescending { it.i("order_id") }.map { orderView(it).apply { remove("items") } }, r.qi("page", 1), r.qi("pagesize", 20), "pagesize")
        },
        // ---- yellow pages ----
        "yellow/query" by { r ->
            val m = state.markOf(r.q("phone"))
            jo("phone" to r.q("phone"), "type" to (m?.s("type") ?: "none"), "display" to (m?.let { it.s("company_name").ifEmpty { it.s("mark") } } ?: ""),
                "company_name" to (m?.s("company_name") ?: ""), "mark" to (m?.s("mark") ?: ""), "mark_count" to (m?.i("mark_count") ?: 0))
        },
        "yellow/my_companies" by { _ -> jo("list" to state.companyApplies) },
        "yellow/categories" by { _ -> jo("list" to state.yellowCategories) },
        "yellow/mark" by { r ->
            val b = r.body
            val cat = state.yellowCategories.find { it.s("code") == b.s("category_code") } ?: fail("分类不存在")
            mark(b.s("phone").trim().ifEmpty { fail("号码不能为空") }).apply {
                this["mark"] = b.s("custom_label").ifEmpty { cat.s("name") }; this["mark_count"] = i("mark_count") + 1
                this["type"] = if (cat.i("is_fraud") == 1) "fraud" else "company"; if (cat.i("is_fraud") == 1) this["risk"] = "high"
            }
            state.markReports += b.copy().apply { this["kind"] = "yellow" }; null
        },
        "yellow/company_apply" by { r ->
            val b = r.body
            state.companyApplies += jo("company_id" to state.id(), "company_name" to b.s("company_name").trim().ifEmpty { fail("请填写企业名称") },
                "industry" to b.s("industry"), "audit_state" to 0, "audit_state_text" to "审核中", "audit_reason" to "", "create_time" to now(),
                "phones" to (b.get("phones")?.takeIf { it.isJsonArray }?.asJsonArray?.map { jo("phone" to it.asString, "audit_state" to 0) } ?: emptyList()),
                "contact_name" to b.s("contact_name"), "contact_phone" to b.s("contact_phone"), "license_no" to b.s("license_no"))
            null
        },
        // ---- chat ----
        "chat/upload" by { r ->
            val f = r.file()
            val a = fileUrl(f, "chat")
            jo("url" to a.s("url"), "msg_type" to when { f.contentType.startsWith("image/") -> 2; f.contentType.startsWith("audio/") -> 3; else -> 4 },
                "file_name" to f.fileName, "file_size" to f.bytes.size.toLong())
        },
        "chat/history" by { _ ->
            state.chat.forEach { it["read"] = true }
            jo("session_id" to 1, "list" to state.chat)
        },
        "chat/unread" by { _ -> jo("unread" to state.chat.count { it.i("from_type") == 2 && !it.b("read") }, "session_id" to 1) },
    )
}
