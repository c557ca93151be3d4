/*
 * Shows the details of one phone number, passed in as the "phone" extra, and lets the user call,
 * text, copy or mark it. onCreate checks the number, fills in the header and buttons, then starts
 * two separate coroutines: one looks up the number's identity over the network and the other reads
 * the local call log. Each does its work on Dispatchers.IO and returns to Main to update its own
 * views, so neither depends on the other. Marking goes from MarkSelectDialog through submitMark to
 * a report request, and the mark button is disabled while that request runs. The phone field is
 * set once in onCreate and read by every loader and action.
 */
package cn.dranorel.caller.ui.calllog

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CallerIdentifyData
import cn.dranorel.caller.data.model.CallerReportReq
import cn.dranorel.caller.data.model.MarkType
import cn.dranorel.caller.databinding.ActivityNumberDetailBinding
import cn.dranorel.caller.ui.common.MarkSelectDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 号码详情页
 * - 号码标识头部（类型 badge + 号码）
 * - 身份信息卡：已标记 / 企业认证 / 未标记
 * - 拨打 / 短信 / 复制 / 标记 操作按钮
 * - 通话记录（READ_CALL_LOG 权限）
 */
class NumberDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or coroutine can use it.
     */
    lateinit var binding: ActivityNumberDetailBinding
    /**
     * Empty only until onCreate reads the extra; every later use sees a non-blank value.
     */
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNumberDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        phone = intent.getStringExtra("phone") ?: ""
        // A missing or blank extra closes the page, and the return stops the loaders from querying
        // with an empty number.
        if (phone.isBlank()) { finish(); return }

        // 基础 UI
        binding.tvPhoneNumber.text = phone
        // The avatar shows the number's first character, so "+86…" shows "+".
        binding.tvAvatar.text = phone.firstOrNull()?.toString() ?: "#"

        binding.btnBack.setOnClickListener { finish() }
        binding.btnCall.setOnClickListener { dialPhone(phone) }
        binding.btnSms.setOnClickListener { sendSms(phone) }
        binding.btnCopy.setOnClickListener { copyPhone(phone) }
        binding.btnMark.setOnClickListener { showMarkDialog() }

        // The two loaders run at the same time and touch different views, so their order does not
        // matter.
        loadIdentity()
        loadCallHistory()
    }

    // ── 身份信息：调用 callerIdentify（区分 mark / enterprise） ──────────
    private fun loadIdentity() {
        // The spinner is shown and the "no mark" text hidden until the lookup finishes on Main.
        binding.progressIdentity.visibility = View.VISIBLE
        binding.tvNoMark.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            // This starts as true so that an exception, which skips the assignment below, still
            // counts as a failure.
            var failed = true
            val result: CallerIdentifyData? = try {
                val resp = App.instance.apiClient.service.callerIdentify(phone)
                // A non-zero code and an exception are treated the same: both show as a failed
                // request, not as the "unmarked" view.
                failed = resp.code != 0
                // If the code is 0 but data is null, result is null and failed is false, so the
                // no-mark view shows with its existing text.
                if (resp.code == 0) resp.data else null
            } catch (_: Exception) { null }

            withContext(Dispatchers.Main) {
                binding.progressIdentity.visibility = View.GONE
                if (result != null) bindIdentity(result)
                else {
                    // The text is only replaced on failure; a successful lookup with nothing found
                    // keeps the layout's own "unmarked" text.
                    if (failed) binding.tvNoMark.text = "号码信息加载失败，请稍后重试"
                    binding.tvNoMark.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Chooses a layout by the type string. Any type other than "enterprise" or "mark" shows the
     * no-mark text. Views here are only made visible and never hidden again, so the layout's
     * default visibility applies to everything not set.
     */
    private fun bindIdentity(data: CallerIdentifyData) {
        when (data.type) {
            // ── 企业认证 ──────────────────────────────────────────────────
            "enterprise" -> {
                binding.tvAvatar.setBackgroundResource(R.drawable.bg_chip_green)
                binding.layoutTypeBadge.visibility = View.VISIBLE
                binding.tvTypeBadge.text = "企业认证"
                binding.tvTypeBadge.setBackgroundResource(R.drawable.bg_chip_green)

                // The company name row appears only when the name is not blank.
                if (!data.company_name.isNullOrBlank()) {
                    binding.tvCompanyName.visibility = View.VISIBLE
                    binding.tvCompanyName.text = data.company_name
                }
                // Enterprise numbers reuse the mark-info row for their display text, with the
                // count hidden.
                if (!data.display.isNullOrBlank()) {
                    binding.layoutMarkInfo.visibility = View.VISIBLE
                    binding.tvMarkLabel.text = data.display
                    binding.tvMarkCount.visibility = View.GONE
                }
            }

            // ── 标记 ──────────────────────────────────────────────────────
            "mark" -> {
                // 通过 badge 背景颜色区分风险：红=high，橙=mid，灰=low
                val (badgeBg, avatarBg) = when (data.risk) {
                    "high" -> R.drawable.bg_chip_red    to R.drawable.bg_chip_red
                    "mid"  -> R.drawable.bg_chip_orange to R.drawable.bg_chip_orange
                    else   -> R.drawable.bg_chip_gray   to R.drawable.bg_chip_gray
                }
                // A risk of "high" or "mid" picks red or orange, and any other value, including
                // null, falls back to gray.
                binding.tvAvatar.setBackgroundResource(avatarBg)

                binding.layoutTypeBadge.visibility = View.VISIBLE
                // This uses the same risk mapping as the colours, so the badge text always matches
                // the badge colour.
                val badgeText = when (data.risk) {
                    "high" -> "高风险"
                    "mid"  -> "中风险"
                    else   -> "低风险"
                }
                binding.tvTypeBadge.text = badgeText
                binding.tvTypeBadge.setBackgroundResource(badgeBg)

                // 标记信息行
                if (!data.mark.isNullOrBlank()) {
                    binding.layoutMarkInfo.visibility = View.VISIBLE
                    binding.tvMarkLabel.text = data.mark
                    // The count shows only when positive; for example, 12 becomes "12 人标记".
                    if (data.mark_count > 0) {
                        binding.tvMarkCount.visibility = View.VISIBLE
                        binding.tvMarkCount.text = "${data.mark_count} 人标记"
                    }
                }

                // 风险提示
                binding.layoutRisk.visibility = View.VISIBLE
                // The risk dot and label follow the same three-way risk mapping as the badge.
                binding.dotRisk.setBackgroundResource(
                    when (data.risk) {
                        "high" -> R.drawable.bg_dot_red
                        "mid"  -> R.drawable.bg_dot_orange
                        else   -> R.drawable.bg_dot_gray
                    }
                )
                binding.tvRiskLabel.text = when (data.risk) {
                    "high" -> "高风险 · 请谨慎接听"
                    "mid"  -> "中风险 · 注意核实"
                    else   -> "低风险"
                }
            }

            else -> { binding.tvNoMark.visibility = View.VISIBLE }
        }
    }

    // ── 通话记录：CallLog 查询 ─────────────────────────────────────────
    private fun loadCallHistory() {
        val hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
        // Without READ_CALL_LOG the query is skipped and the empty-history text is shown.
        if (!hasPerm) {
            binding.tvNoHistory.visibility = View.VISIBLE
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // Each record holds the call type, the start time in epoch milliseconds and the
            // duration in seconds.
            val records = mutableListOf<Triple<Int, Long, Long>>()  // type, date, duration
            // An exception partway through the rows keeps the records already read, and they are
            // still shown.
            try {
                // The limit goes as a URI parameter, since the provider refuses a LIMIT in the sort order.
                val cursor = contentResolver.query(
                    CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "30").build(),
                    arrayOf(CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
                    "${CallLog.Calls.NUMBER} = ?",
                    arrayOf(phone),
                    "${CallLog.Calls.DATE} DESC"
                )
                // A null cursor adds no rows, which leads to the empty-history view.
                cursor?.use { c ->
                    val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
                    val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
                    val durIdx  = c.getColumnIndex(CallLog.Calls.DURATION)
                    // Rows come newest first, with at most 30.
                    while (c.moveToNext()) {
                        records.add(Triple(c.getInt(typeIdx), c.getLong(dateIdx), c.getLong(durIdx)))
                    }
                }
            } catch (_: Exception) {}

            withContext(Dispatchers.Main) {
                // The count label is blank when there are no records; 30 rows give "30 条".
                binding.tvCallCount.text = if (records.isNotEmpty()) "${records.size} 条" else ""
                if (records.isEmpty()) {
                    binding.tvNoHistory.visibility = View.VISIBLE
                    return@withContext
                }
                // Rows are added in query order, so the newest call is at the top.
                binding.tvNoHistory.visibility = View.GONE
                // One formatter is shared by all rows and is only used on the main thread.
                val df = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                records.forEach { (type, date, duration) ->
                    binding.layoutCallHistory.addView(buildCallLogRow(type, date, duration, df))
                }
            }
        }
    }

    /**
     * Wraps a horizontal row (icon, time, duration) and a divider below it in a vertical
     * container.
     */
    private fun buildCallLogRow(type: Int, date: Long, duration: Long, df: SimpleDateFormat): android.view.View {
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        // 类型图标
        val typeIcon = when (type) {
            // Incoming, outgoing and missed calls each get their own icon; any other call type
            // gets the generic phone icon.
            CallLog.Calls.INCOMING_TYPE -> "📲"
            CallLog.Calls.OUTGOING_TYPE -> "📤"
            CallLog.Calls.MISSED_TYPE   -> "📵"
            else                         -> "📞"
        }
        row.addView(android.widget.TextView(this).apply {
            text = typeIcon; textSize = 18f; setPadding(0, 0, dp(12), 0)
        })
        // 时间
        row.addView(android.widget.TextView(this).apply {
            text = df.format(Date(date)); textSize = 13f
            setTextColor(ContextCompat.getColor(this@NumberDetailActivity, R.color.text_secondary))
            // Width 0 with weight 1 lets the time column take the leftover space, which pushes the
            // duration text to the right edge.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        })
        // 时长
        val durText = if (duration > 0) String.format("%d:%02d", duration / 60, duration % 60) else if (type == CallLog.Calls.MISSED_TYPE) "未接" else "--"
        // The duration is shown as minutes:seconds, so 125 s gives "2:05". A zero duration reads
        // "未接" for missed calls and "--" for the others.
        row.addView(android.widget.TextView(this).apply {
            text = durText; textSize = 13f
            setTextColor(ContextCompat.getColor(this@NumberDetailActivity, R.color.text_hint))
        })
        // 分割线
        val wrapper = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        wrapper.addView(row)
        wrapper.addView(android.view.View(this).apply {
            // A full-width divider 1 dp tall, inset 16 dp on the left only.
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).also {
                it.setMargins(dp(16), 0, 0, 0)
            }
            setBackgroundColor(ContextCompat.getColor(this@NumberDetailActivity, R.color.divider))
        })
        return wrapper
    }

    /**
     * Converts dp to pixels, rounding to the nearest value; at density 1.5, 1 dp gives 1.5 + 0.5 =
     * 2 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun dialPhone(number: String) {
        try {
            // ACTION_CALL places the call directly and needs the CALL_PHONE permission; the
            // resulting exception, or any other, becomes a toast.
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
        } catch (_: Exception) {
            Toast.makeText(this, "无法拨打电话", Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendSms(number: String) {
        try {
            // The smsto: URI opens a messaging app addressed to the number; if no app handles it,
            // the exception becomes a toast.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")))
        } catch (_: Exception) {
            Toast.makeText(this, "无法打开短信", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyPhone(number: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The number is copied as plain text with the clip label "phone".
        cm.setPrimaryClip(ClipData.newPlainText("phone", number))
        Toast.makeText(this, "已复制 $number", Toast.LENGTH_SHORT).show()
    }

    // =========================================================================
    // 标记功能（弹窗 → 选类别 → 提交）
    // =========================================================================

    private fun showMarkDialog() {
        // The user setting decides whether the dialog offers a custom label; the chosen type and
        // text go to submitMark.
        val allowCustom = App.instance.prefs.allowCustomMark
        MarkSelectDialog(this, phone, allowCustom, null) { typeId, customLabel ->
            submitMark(typeId, customLabel)
        }.show()
    }

    /**
     * labelDisplay is used only in the success toast. The request itself sends the raw typeId and
     * customLabel.
     */
    private fun submitMark(typeId: Int, customLabel: String) {
        // typeId == -1 代表「申请撤销已有标记」
        val labelDisplay = when {
            typeId == -1 -> "申请撤销标记"
            // A custom type with text uses that text. An id that MarkType.fromId cannot resolve
            // falls back to customLabel, which may be empty.
            typeId == MarkType.CUSTOM.id && customLabel.isNotEmpty() -> customLabel
            else -> MarkType.fromId(typeId)?.label ?: customLabel
        }
        // The button is disabled to block repeat submissions while the request runs, and every
        // path below enables it again.
        binding.btnMark.isEnabled = false
        binding.btnMark.text = "提交中..."

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // customLabel is sent as the note for every type, including the withdraw request
                // (-1).
                val req = CallerReportReq(
                    phone      = phone,
                    mark_type_id = typeId,
                    note       = customLabel
                )
                val resp = App.instance.apiClient.service.callerReport(req)
                withContext(Dispatchers.Main) {
                    binding.btnMark.isEnabled = true
                    binding.btnMark.text = "标记此号码"
                    // Code 0 is success, 1003 means this user has already marked the number, and
                    // any other code shows the server message or a default text.
                    when (resp.code) {
                        0 -> {
                            val msg = if (typeId == -1) "撤销申请已提交 ✓" else "已标记「$labelDisplay」✓"
                            Toast.makeText(this@NumberDetailActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        1003 -> Toast.makeText(
                            this@NumberDetailActivity,
                            "您已提交过该号码的标记", Toast.LENGTH_SHORT
                        ).show()
                        else -> Toast.makeText(
                            this@NumberDetailActivity,
                            resp.msg.ifEmpty { "提交失败，请重试" }, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Network or parse errors end up here and restore the button the same way the
                // response path does.
                withContext(Dispatchers.Main) {
                    binding.btnMark.isEnabled = true
                    binding.btnMark.text = "标记此号码"
                    Toast.makeText(this@NumberDetailActivity, "网络异常，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        /**
         * Puts the number under the same "phone" key that onCreate reads; a blank number makes the
         * page close at once.
         */
        fun start(context: Context, phone: String) {
            val intent = Intent(context, NumberDetailActivity::class.java)
            intent.putExtra("phone", phone)
            context.startActivity(intent)
        }
    }
}
