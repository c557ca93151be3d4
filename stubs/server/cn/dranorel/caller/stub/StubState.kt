// Stand-in for the app's server (tests only): JSON helpers and the in-memory state seeded from stubs/server/seed.json.
package cn.dranorel.caller.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** An error the stand-in answers inside the envelope: {"code":code,"msg":msg}. */
class StubError(val code: Int, msg: String) : Exception(msg)

internal fun fail(msg: String, code: Int = 1): Nothing = throw StubError(code, msg)
internal fun now(): Long = System.currentTimeMillis() / 1000
internal fun fmtTime(sec: Long): String =
    if (sec <= 0) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(sec * 1000))

internal fun jo(vararg kv: Pair<String, Any?>) = JsonObject().also { o -> kv.forEach { (k, v) -> o[k] = v } }
internal operator fun JsonObject.set(k: String, v: Any?) = add(k, if (v is JsonElement) v else gson.toJsonTree(v))
internal fun JsonObject.copy(): JsonObject = deepCopy()
private fun JsonObject.prim(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
internal fun JsonObject.s(k: String): String = prim(k)?.asString ?: ""
internal fun JsonObject.l(k: String): Long = try {
    prim(k)?.let { if (it.isBoolean) (if (it.asBoolean) 1L else 0L) else it.asString.trim().toDouble().toLong() } ?: 0L
} catch (e: Exception) { 0L }
internal fun JsonObject.i(k: String): Int = l(k).toInt()
internal fun JsonObject.b(k: String): Boolean = prim(k)?.let { if (it.isBoolean) it.asBoolean else it.asString == "1" || it.asString == "true" } ?: false
internal fun JsonObject.list(k: String): MutableList<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
internal fun JsonObject.obj(k: String): JsonObject = get(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

/** All data the stand-in serves; every route reads and writes it under the server's lock. */
class StubState(seed: JsonObject) {
    val account = seed.obj("account")
    val agent = seed.obj("agent")
    val company = seed.obj("company")
    val features = seed.obj("features")
    val dialRules = seed.obj("dial_rules")
    val version = seed.obj("version")
    val members = seed.list("members")
    val tasks = seed.list("tasks")
    val numbers = seed.list("numbers")
    val customers = seed.list("customers")
    val calls = seed.list("calls")
    val follows = seed.list("follows")
    val clients = seed.list("clients")
    val platforms = seed.list("mark_platforms")
    val marks = seed.list("marks")
    val yellowCategories = seed.list("yellow_categories")
    val feedbacks = seed.list("feedbacks")
    val replies = seed.list("feedback_replies")
    val chat = seed.list("chat")

    val attaches = mutableListOf<JsonObject>()          // uploaded files: id, file_type, file_name, file_size, created_at, url
    val files = mutableMapOf<String, Pair<String, ByteArray>>() // encoded path -> (content type, bytes)
    val orders = mutableListOf<JsonObject>()
    val companyApplies = mutableListOf<JsonObject>()
    val markReports = mutableListOf<JsonObject>()       // caller/report, caller/correct, yellow/mark bodies
    val callApplies = mutableListOf<JsonObject>()
    val logUploads = mutableListOf<JsonObject>()
    val taskSettings = mutableMapOf<Int, JsonObject>()
    val syncedLocal = mutableMapOf<Int, Int>()           // local_id -> server task id
    val tokens = mutableMapOf<String, String>()          // token -> "agent" or "member:<id>"
    val dialCommands = mutableListOf<JsonObject>()       // dial_id, phone, customer_id, customer_name, task_id, status
    val markQueried = mutableMapOf<String, Int>()       // phone -> mark/query count
    var queryQuota = 100                                 // free mark queries left today
    var currentDial: JsonObject? = null
    var lastHeartbeat: JsonObject? = null
    private var nextId = 100000

    init {
        // Seed times below zero are seconds before start.
        val t0 = now()
        listOf(members, customers, calls, follows, clients, feedbacks, replies, chat).flatten().forEach { o ->
            o.keySet().filter { it.endsWith("_time") || it.endsWith("_at") }.forEach { k -> if (o.l(k) < 0) o[k] = t0 + o.l(k) }
        }
    }

    fun id(): Int = ++nextId

    fun customerBy(id: Int, phone: String): JsonObject? =
        (if (id > 0) customers.find { it.i("id") == id } else null) ?: phone.takeIf { it.isNotEmpty() }?.let { p -> customers.find { it.s("phone") == p } }

    fun callsOf(customerId: Int, phone: String) = calls.filter { (customerId > 0 && it.i("customer_id") == customerId) || (phone.isNotEmpty() && it.s("phone") == phone) }
        .sortedByDescending { it.l("call_time") }

    fun callLog(c: JsonObject) = jo("id" to c.i("id"), "call_time" to c.l("call_time"), "duration" to c.i("duration"), "status" to c.i("status"),
        "fail_reason" to c.s("fail_reason"), "intention" to c.s("intention"), "remark" to c.s("remark"))

    /** CustomerInfo / CustomerLeadItem shape, with counts taken from the calls kept. */
    fun customerInfo(c: JsonObject, status: Int = c.i("status")): JsonObject {
        val logs = callsOf(if (c.has("is_mine")) 0 else c.i("id"), c.s("phone"))
        return jo("id" to c.i("id"), "phone" to c.s("phone"), "name" to c.s("name"), "intention" to c.s("intention"), "remark" to c.s("remark"),
            "status" to status, "call_count" to logs.size, "connect_count" to logs.count { it.i("status") == 1 },
            "last_call_time" to (logs.maxOfOrNull { it.l("call_time") } ?: 0L))
    }

    fun taskItem(t: JsonObject): JsonObject {
        val ns = numbers.filter { it.i("task_id") == t.i("id") }
        val called = ns.count { it.i("status") == 1 }
        val connected = ns.count { n -> calls.any { it.i("task_id") == t.i("id") && it.s("phone") == n.s("phone") && it.i("status") == 1 } }
        return jo("id" to t.i("id"), "task_name" to t.s("task_name"), "status" to t.i("status"), "source" to t.s("source").ifEmpty { "cloud" },
            "total_numbers" to ns.size, "my_assigned" to ns.size, "my_called" to called, "my_connected" to connected,
            "call_time_start" to t.s("call_time_start"), "call_time_end" to t.s("call_time_end"), "max_retry" to t.i("max_retry"),
            "progress" to if (ns.isEmpty()) 0 else ns.count { it.i("status") != 0 } * 100 / ns.size)
    }

    fun markOf(phone: String): JsonObject? = marks.find { it.s("phone") == phone }

    fun memberOf(token: String): JsonObject? =
        tokens[token]?.takeIf { it.startsWith("member:") }?.substringAfter(':')?.toIntOrNull()?.let { id -> members.find { it.i("id") == id } }

    companion object {
        fun load(): StubState {
            val dir = System.getProperty("user.dir")
            val f = listOf("../stubs/server/seed.json", "stubs/server/seed.json").map { File(dir, it) }.firstOrNull { it.isFile }
                ?: error("stubs/server/seed.json not found from $dir")
            @Suppress("DEPRECATION")
            return StubState(JsonParser().parse(f.readText(Charsets.UTF_8)).asJsonObject)
        }
    }
}
