/*
 * Shows one feedback item, chosen by the id passed in the launching intent, together with its
 * reply thread, and lets the user add a reply while the item is not resolved. onCreate binds the
 * views and wires the back and send buttons, then calls loadDetail. loadDetail hides the content
 * behind a spinner, requests the detail, and hands a successful payload to bindDetail; any failure
 * shows a toast and closes the screen. sendReply posts the trimmed input and, on success, runs
 * loadDetail again so the whole thread is rebuilt from the server. The companion helpers turn raw
 * type, status and timestamp values into display text.
 */
package cn.dranorel.caller.ui.feedback

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.FeedbackDetailData
import cn.dranorel.caller.data.model.FeedbackReply

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * 反馈详情页：显示反馈内容 + 完整回复时间线（含待处理/已解决切换）
 * 类型+状态徽章装饰
 */
class FeedbackDetailActivity : AppCompatActivity() {

    /**
     * All view fields are assigned in onCreate only after a nonzero feedback_id is found, so
     * nothing may touch them before that point.
     */
    private lateinit var progress: ProgressBar
    private lateinit var scrollView: ScrollView
    private lateinit var tvTitle: TextView
    private lateinit var tvContent: TextView
    private lateinit var tvTypeBadge: TextView
    private lateinit var tvStatusBadge: TextView
    private lateinit var tvTime: TextView
    private lateinit var repliesContainer: LinearLayout
    private lateinit var tvNoReply: TextView
    private lateinit var layoutReplyInput: LinearLayout
    private lateinit var layoutResolved: LinearLayout
    private lateinit var etReply: EditText
    private lateinit var btnSendReply: MaterialButton

    /**
     * Zero means the intent carried no usable id; onCreate closes the screen in that case, so
     * every request below sends a nonzero id.
     */
    private var feedbackId = 0
    /**
     * Holds the status from the most recent bindDetail, starting as pending until the first load
     * binds one.
     */
    private var feedbackStatus = "pending"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_detail)

        // getIntExtra yields 0 both when the extra is absent and when it is explicitly 0, and the
        // early return skips all view binding.
        feedbackId = intent.getIntExtra("feedback_id", 0)
        if (feedbackId == 0) { finish(); return }

        progress = findViewById(R.id.progress)
        scrollView = findViewById(R.id.scroll_view)
        tvTitle = findViewById(R.id.tv_title)
        tvContent = findViewById(R.id.tv_content)
        tvTypeBadge = findViewById(R.id.tv_type_badge)
        tvStatusBadge = findViewById(R.id.tv_status_badge)
        tvTime = findViewById(R.id.tv_time)
        repliesContainer = findViewById(R.id.replies_container)
        tvNoReply = findViewById(R.id.tv_no_reply)
        layoutReplyInput = findViewById(R.id.layout_reply_input)
        layoutResolved = findViewById(R.id.layout_resolved)
        etReply = findViewById(R.id.et_reply)
        btnSendReply = findViewById(R.id.btn_send_reply)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        btnSendReply.setOnClickListener { sendReply() }

        loadDetail()
    }

    // ─── 加载详情 ───────────────────────────────────────────────────────────────

    private fun loadDetail() {
        // The spinner shows and the content hides on every call, including the refresh after a
        // sent reply, so the thread briefly disappears while it reloads.
        progress.visibility = View.VISIBLE
        scrollView.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val resp = App.instance.apiClient.service.getFeedbackDetail(feedbackId)
                // Views are touched only inside runOnUiThread, so they are updated on the main
                // thread.
                runOnUiThread {
                    progress.visibility = View.GONE
                    // Both the success flag and non-null data are required; a success response
                    // without data counts as a failure, and a null msg falls back to the generic
                    // text.
                    if (resp.isSuccess && resp.data != null) {
                        bindDetail(resp.data)
                        scrollView.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this@FeedbackDetailActivity, resp.msg ?: "加载失败", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            } catch (e: Exception) {
                // Any exception from the request is shown with its message, and the screen closes,
                // so no half-loaded page stays open.
                runOnUiThread {
                    progress.visibility = View.GONE
                    Toast.makeText(this@FeedbackDetailActivity, "网络错误：${e.message}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun bindDetail(data: FeedbackDetailData) {
        // feedback is a map of loosely typed values; when it is null the method returns early, yet
        // loadDetail still reveals the scroll view with blank fields.
        val fb = data.feedback ?: return
        val title   = fb["title"]?.toString() ?: ""
        val content = fb["content"]?.toString() ?: ""
        val type    = fb["type"]?.toString() ?: ""
        val status  = fb["status"]?.toString() ?: "pending"
        // created_at counts only when it arrives as a Number; any other type or a missing key
        // becomes 0, which formatTime renders as empty text.
        val ts      = (fb["created_at"] as? Number)?.toLong() ?: 0L

        feedbackStatus = status
        tvTitle.text = title
        tvContent.text = content

        // 类型徽章
        tvTypeBadge.text = typeLabel(type)

        // 状态徽章
        val (statusText, statusColor) = statusInfo(status)
        tvStatusBadge.text = statusText
        // statusInfo returns only fixed hex literals, so parseColor gets a well-formed colour for
        // every status, known or not.
        tvStatusBadge.setBackgroundColor(Color.parseColor(statusColor))
        tvStatusBadge.setTextColor(Color.WHITE)
        tvStatusBadge.setPadding(dp(10), dp(3), dp(10), dp(3))

        tvTime.text = formatTime(ts)

        // 回复时间线
        repliesContainer.removeAllViews()
        // The container was emptied just above, so each reload rebuilds the thread instead of
        // appending duplicate bubbles; with no replies only the placeholder text shows.
        if (data.replies.isNotEmpty()) {
            tvNoReply.visibility = View.GONE
            data.replies.forEach { reply ->
                repliesContainer.addView(buildReplyView(reply))
            }
        } else {
            tvNoReply.visibility = View.VISIBLE
        }

        // 已解决 → 隐藏回复输入框
        if (status == "resolved") {
            // Only the exact status resolved hides the input; pending, processing and any unknown
            // status keep it open.
            layoutReplyInput.visibility = View.GONE
            layoutResolved.visibility = View.VISIBLE
        } else {
            layoutReplyInput.visibility = View.VISIBLE
            layoutResolved.visibility = View.GONE
        }
    }

    /**
     * 构建回复气泡
     * 平台回复靠右 + 橙色背景，用户回复靠左 + 灰色背景
     */
    private fun buildReplyView(reply: FeedbackReply): View {
        // Any from_type other than exactly platform is drawn as the user's own message.
        val isPlatform = reply.from_type == "platform"

        // The row spans the full width so that its gravity can push the bubble to either edge.
        val outerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isPlatform) Gravity.END else Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = dp(10) }
        }

        // 气泡宽度上限
        val maxWidth = (resources.displayMetrics.widthPixels * 0.72).toInt()

        // The bubble width is set to maxWidth itself, so every bubble is that wide; for example, a
        // 1080 px wide screen gives 1080 × 0.72 = 777.6, truncated to 777 px.
        val bubble = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = if (isPlatform) {
                GradientDrawable().apply {
                    setColor(Color.parseColor("#FFF3E0"))
                    setStroke(dp(1), Color.parseColor("#F57C00"))
                }
            } else {
                GradientDrawable().apply {
                    setColor(Color.parseColor("#F5F5F5"))
                }
            }
            layoutParams = LinearLayout.LayoutParams(
                maxWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val tvContent = TextView(this).apply {
            text = reply.content
            textSize = 13f
            setTextColor(Color.parseColor("#212121"))
            setLineSpacing(0f, 1.5f)
        }
        bubble.addView(tvContent)

        val tvMeta = TextView(this).apply {
            val who = if (isPlatform) "客服" else "我"
            // The server-supplied created_time wins; created_at is formatted only when
            // created_time is empty.
            val time = reply.created_time.ifEmpty { formatTime(reply.created_at) }
            text = "$who · $time"
            textSize = 10f
            setTextColor(Color.parseColor("#9E9E9E"))
            gravity = if (isPlatform) Gravity.END else Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = dp(3) }
        }
        bubble.addView(tvMeta)

        outerLayout.addView(bubble)
        return outerLayout
    }

    // ─── 追加回复 ───────────────────────────────────────────────────────────────

    private fun sendReply() {
        // Trimming means input made only of whitespace is rejected like empty input.
        val content = etReply.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show()
            return
        }
        // The button stays disabled while the request is in flight to block repeat sends, and both
        // the success and the exception paths re-enable it.
        btnSendReply.isEnabled = false
        btnSendReply.text = "发送中…"
        lifecycleScope.launch {
            try {
                val resp = App.instance.apiClient.service.addFeedbackReply(
                    mapOf("feedback_id" to feedbackId, "content" to content)
                )
                runOnUiThread {
                    btnSendReply.isEnabled = true
                    btnSendReply.text = "发送"
                    if (resp.isSuccess) {
                        etReply.setText("")
                        // On success the field is cleared and the full detail reloads, so the new
                        // reply appears as the server stored it instead of being inserted locally.
                        loadDetail()  // 刷新
                    } else {
                        Toast.makeText(this@FeedbackDetailActivity, resp.msg ?: "发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSendReply.isEnabled = true
                    btnSendReply.text = "发送"
                    // Unlike loadDetail, a failed send keeps the screen open and leaves the typed
                    // text in place for a retry.
                    Toast.makeText(this@FeedbackDetailActivity, "网络错误：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ─── 工具函数 ────────────────────────────────────────────────────────────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // Shared with FeedbackListActivity.
    companion object {
        // Any unlisted type, including a missing one, maps to the catch-all label.
        internal fun typeLabel(type: String) = when (type) {
            "usage"      -> "使用咨询"
            "suggestion" -> "产品建议"
            "technical"  -> "技术问题"
            "aftersales" -> "售后服务"
            "apk"        -> "APK问题"
            "web"        -> "网页问题"
            else         -> "其他"
        }

        // Returns the label and a hex colour for the badge; an unknown status is shown exactly
        // like pending.
        internal fun statusInfo(status: String): Pair<String, String> = when (status) {
            "pending"    -> Pair("待处理",   "#FF9800")
            "processing" -> Pair("处理中",   "#2196F3")
            "resolved"   -> Pair("已解决",   "#4CAF50")
            else         -> Pair("待处理",   "#FF9800")
        }

        // ts is in seconds and is multiplied by 1000 for Date's milliseconds, so ts = 60 becomes
        // Date(60000); the text uses the device's default locale and time zone, and 0 yields an
        // empty string.
        internal fun formatTime(ts: Long) =
            if (ts == 0L) "" else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ts * 1000))
    }
}
