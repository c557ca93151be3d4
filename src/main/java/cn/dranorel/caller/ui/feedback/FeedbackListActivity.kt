/*
 * Shows the user's feedback entries as cards built in code inside a container of the inflated
 * layout. The list is fetched in onResume, so it reloads each time the screen returns to the
 * foreground, for example after new feedback is created or a detail page is closed. A successful
 * load rebuilds every row from scratch. A failure shows a toast and leaves the previous rows in
 * place. The header button and the empty-state button both open FeedbackActivity, and tapping a
 * row opens FeedbackDetailActivity with the item's id. The companion of FeedbackDetailActivity
 * supplies the type labels, status colors and time formatting.
 */
package cn.dranorel.caller.ui.feedback

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.FeedbackItem
import cn.dranorel.caller.ui.feedback.FeedbackDetailActivity.Companion.formatTime
import cn.dranorel.caller.ui.feedback.FeedbackDetailActivity.Companion.statusInfo
import cn.dranorel.caller.ui.feedback.FeedbackDetailActivity.Companion.typeLabel

import kotlinx.coroutines.launch

/**
 * 我的反馈列表：点击进入详情，按钮新建反馈
 * 每次回到页面重新加载，新提交或状态变化即时可见
 */
class FeedbackListActivity : AppCompatActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var listContainer: LinearLayout
    private lateinit var layoutEmpty: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_list)

        progress = findViewById(R.id.progress)
        listContainer = findViewById(R.id.list_container)
        layoutEmpty = findViewById(R.id.layout_empty)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_new_feedback).setOnClickListener { openNewFeedback() }
        findViewById<View>(R.id.btn_empty_new).setOnClickListener { openNewFeedback() }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so this is also the first load.
        loadList()
    }

    private fun openNewFeedback() {
        startActivity(Intent(this, FeedbackActivity::class.java))
    }

    private fun loadList() {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val resp = App.instance.apiClient.service.getFeedbackList()
                // The spinner is hidden before the branch, so success and refusal both clear it.
                progress.visibility = View.GONE
                if (resp.isSuccess && resp.data != null) {
                    bindList(resp.data.list)
                } else {
                    // A refused response leaves the old rows and the empty state as they were.
                    Toast.makeText(this@FeedbackListActivity, resp.msg.ifEmpty { "加载失败" }, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                progress.visibility = View.GONE
                Toast.makeText(this@FeedbackListActivity, "网络错误：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindList(list: List<FeedbackItem>) {
        // Old rows are removed first, or every resume would append a second copy of the list.
        listContainer.removeAllViews()
        // An empty list shows layoutEmpty and hides the container. Any other list does the
        // reverse.
        layoutEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        listContainer.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        list.forEach { listContainer.addView(buildRow(it)) }
    }

    /** 一行：标题 + 类型/状态/回复数 + 时间 */
    private fun buildRow(item: FeedbackItem): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Sizes are given in dp and converted to pixels by dp using the screen density.
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setBackgroundResource(R.drawable.bg_card)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = dp(10) }
            // The id is passed under the key "feedback_id", which must match the key the detail
            // screen reads.
            setOnClickListener {
                startActivity(
                    Intent(this@FeedbackListActivity, FeedbackDetailActivity::class.java)
                        .putExtra("feedback_id", item.id)
                )
            }
        }

        row.addView(TextView(this).apply {
            // An empty title falls back to the type label.
            text = item.title.ifEmpty { typeLabel(item.type) }
            textSize = 15f
            setTextColor(Color.parseColor("#212121"))
        })

        // statusInfo returns a label and a color string, and the color tints the whole second
        // line.
        val (statusText, statusColor) = statusInfo(item.status)
        row.addView(TextView(this).apply {
            // For example, reply_count 3 adds " · 3条回复". A count of 0 or less adds nothing.
            val replies = if (item.reply_count > 0) " · ${item.reply_count}条回复" else ""
            text = "${typeLabel(item.type)} · $statusText$replies"
            textSize = 12f
            setTextColor(Color.parseColor(statusColor))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = dp(4) }
        })

        row.addView(TextView(this).apply {
            // The preformatted created_time is preferred. When it is empty, created_at is
            // formatted instead.
            text = item.created_time.ifEmpty { formatTime(item.created_at) }
            textSize = 11f
            setTextColor(Color.parseColor("#9E9E9E"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = dp(4) }
        })
        return row
    }

    // ─── 工具函数（类型、状态、时间见 FeedbackDetailActivity） ───────────────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
