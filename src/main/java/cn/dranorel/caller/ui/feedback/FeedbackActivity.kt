/*
 * Collects a feedback form and posts it through the app's API service, optionally uploading up to
 * five recent crash logs first. onCreate binds the views, builds one button per feedback type and
 * scans for crash logs. selectType records the chosen type in selectedType, and detectCrashLogs
 * fills crashLogFiles; doSubmit reads both. doSubmit validates the input, locks the button and
 * runs the uploads and the submission in lifecycleScope. On success it deletes the uploaded logs,
 * may open the detail screen and finishes; on failure it re-enables the button.
 */
package cn.dranorel.caller.ui.feedback

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.dranorel.caller.App
import cn.dranorel.caller.R

import com.google.android.material.button.MaterialButton

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class FeedbackActivity : AppCompatActivity() {

    private lateinit var etTitle: EditText
    private lateinit var etContent: EditText
    private lateinit var tvContentLen: TextView
    private lateinit var layoutCrashLog: LinearLayout
    private lateinit var cbAttachCrash: CheckBox
    private lateinit var tvCrashInfo: TextView
    private lateinit var btnSubmit: MaterialButton

    /**
     * The first value of each pair is the key sent as "type" and stored in the button tag, and the
     * second is the label shown. List order sets the order of the buttons.
     */
    private val TYPES = listOf(
        "apk"        to "📱 APK问题",
        "web"        to "🖥 网页问题",
        "technical"  to "🔧 技术问题",
        "usage"      to "❓ 使用咨询",
        "suggestion" to "💡 产品建议",
        "aftersales" to "🎧 售后服务",
        "other"      to "📋 其他"
    )

    /**
     * Starts as "apk" to match the selectType("apk") call at the end of setupTypeButtons. After
     * that, only the type buttons change it, so it always holds one of the TYPES keys.
     */
    private var selectedType = "apk"
    private val typeButtons = mutableListOf<Button>()
    /**
     * Holds at most five files, newest first. It stays empty when the crash directory is missing,
     * cannot be listed or has no matching files.
     */
    var crashLogFiles: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        etTitle         = findViewById(R.id.et_title)
        etContent       = findViewById(R.id.et_content)
        tvContentLen    = findViewById(R.id.tv_content_len)
        layoutCrashLog  = findViewById(R.id.layout_crash_log)
        cbAttachCrash   = findViewById(R.id.cb_attach_crash)
        tvCrashInfo     = findViewById(R.id.tv_crash_info)
        btnSubmit       = findViewById(R.id.btn_submit)

        setupTypeButtons()
        detectCrashLogs()

        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Shows the length of the untrimmed text, while doSubmit sends the trimmed text.
                tvContentLen.text = "${s?.length ?: 0}/2000"
            }
        })

        btnSubmit.setOnClickListener { doSubmit() }
    }

    private fun setupTypeButtons() {
        val typeGroup = findViewById<android.widget.LinearLayout>(R.id.type_group)
        // Converts dp to pixels with the screen density, truncating the result. For example, at
        // density 2.75 the sizes are 22, 44 and 99 px.
        val dp8  = (8  * resources.displayMetrics.density).toInt()
        val dp16 = (16 * resources.displayMetrics.density).toInt()
        val dp36 = (36 * resources.displayMetrics.density).toInt()

        TYPES.forEach { (key, label) ->
            val btn = Button(this).apply {
                text = label
                textSize = 12f
                setPadding(dp16, 0, dp16, 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp36
                ).apply { marginEnd = dp8 }
                // selectType finds the highlighted button by comparing this tag with the key.
                tag = key
                isAllCaps = false
                setOnClickListener { selectType(key) }
            }
            typeButtons.add(btn)
            typeGroup.addView(btn)
        }
        // Must run after the loop has added every button, because selectType only recolors buttons
        // already in typeButtons.
        selectType("apk")
    }

    private fun selectType(key: String) {
        selectedType = key
        val primaryColor = getColor(R.color.primary)
        val surfaceColor = getColor(R.color.surface)
        // Only the button whose tag equals key gets the primary color. Every other button is
        // reset, so switching types clears the old highlight.
        typeButtons.forEach { btn ->
            if (btn.tag == key) {
                btn.setBackgroundColor(primaryColor)
                btn.setTextColor(0xFFFFFFFF.toInt())
            } else {
                btn.setBackgroundColor(surfaceColor)
                btn.setTextColor(0xFF444444.toInt())
            }
        }
    }

    private fun detectCrashLogs() {
        val crashDir = File(getExternalFilesDir(null), "crash")
        if (!crashDir.exists()) return
        // The filter keeps only files named crash_*.txt. listFiles returns null if the directory
        // cannot be read, and the elvis return then leaves crashLogFiles empty.
        val files = crashDir.listFiles { f -> f.name.startsWith("crash_") && f.name.endsWith(".txt") }
            ?.sortedByDescending { it.lastModified() }
            ?.take(5) ?: return
        crashLogFiles = files
        // A directory with no matching files returns here, before the attach panel is made
        // visible.
        if (crashLogFiles.isEmpty()) return
        layoutCrashLog.visibility = View.VISIBLE
        tvCrashInfo.text = "检测到 ${crashLogFiles.size} 条崩溃记录，提交后将帮助我们修复问题"
        cbAttachCrash.text = "附加崩溃日志（${crashLogFiles.size}条，推荐勾选）"
    }

    private fun doSubmit() {
        val title   = etTitle.text.toString().trim()
        val content = etContent.text.toString().trim()

        // The title is checked first, so when both fields are empty only the title error is shown.
        if (title.isEmpty()) {
            etTitle.error = "请填写反馈标题"
            return
        }
        if (content.isEmpty()) {
            etContent.error = "请填写详细描述"
            return
        }

        // Disabling the button stops a second coroutine from starting while this one runs. Both
        // failure paths below re-enable it.
        btnSubmit.isEnabled = false
        btnSubmit.text = "提交中…"

        lifecycleScope.launch {
            try {
                val api = App.instance.apiClient.service

                // 上传崩溃日志
                val attachIds = mutableListOf<Int>()
                val uploadedLogs = mutableListOf<File>()
                // The checkbox is read at submit time, so unchecking it skips every upload even if
                // logs were detected.
                if (cbAttachCrash.isChecked && crashLogFiles.isNotEmpty()) {
                    for (logFile in crashLogFiles) {
                        try {
                            val reqBody = logFile.asRequestBody("text/plain".toMediaTypeOrNull())
                            val part = MultipartBody.Part.createFormData("log_file", logFile.name, reqBody)
                            val resp = api.uploadFeedbackLog(part)
                            if (resp.isSuccess) {
                                // A missing data object or an id of zero or less counts as not
                                // attached. Only files with a positive id go into uploadedLogs, so
                                // only those are deleted later.
                                val id = resp.data?.attach_id ?: 0
                                if (id > 0) { attachIds.add(id); uploadedLogs.add(logFile) }
                            }
                        } catch (_: Exception) { /* 单文件上传失败不影响提交 */ }
                    }
                }

                // 提交反馈
                val body = mutableMapOf<String, Any>(
                    "type"    to selectedType,
                    "title"   to title,
                    "content" to content
                )
                // The log_ids key is sent only when at least one upload returned an id.
                if (attachIds.isNotEmpty()) body["log_ids"] = attachIds

                val result = api.submitFeedback(body)
                // Switches to the main dispatcher before touching views and starting activities.
                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        // 清理已上传的崩溃日志
                        if (cbAttachCrash.isChecked) {
                            // Only reached after the submit succeeds, so logs survive a failed
                            // submission and can be attached again on the next attempt; so do
                            // logs whose own upload failed.
                            uploadedLogs.forEach { it.delete() }
                        }
                        Toast.makeText(this@FeedbackActivity, "反馈提交成功，我们将尽快回复您！", Toast.LENGTH_LONG).show()
                        // 跳转到详情
                        val fbId = result.data?.feedback_id ?: 0
                        // A missing feedback_id becomes 0, and the activity then finishes without
                        // opening the detail screen.
                        if (fbId > 0) {
                            startActivity(
                                Intent(this@FeedbackActivity, FeedbackDetailActivity::class.java)
                                    .putExtra("feedback_id", fbId)
                            )
                        }
                        finish()
                    } else {
                        // Shows the server's message when it has one and otherwise falls back to a
                        // generic text.
                        Toast.makeText(this@FeedbackActivity, result.msg ?: "提交失败，请重试", Toast.LENGTH_SHORT).show()
                        btnSubmit.isEnabled = true
                        btnSubmit.text = "提交反馈"
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions from getting the service and from submitFeedback. An
                // exception from a single upload is caught inside the loop and does not reach
                // here.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FeedbackActivity, "网络错误：${e.message}", Toast.LENGTH_SHORT).show()
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "提交反馈"
                }
            }
        }
    }
}
