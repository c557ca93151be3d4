/*
 * Shows one call record passed in through Intent extras and lets the user redial, text, or add a
 * follow-up note for that number. onCreate reads the extras once into the fields and views, and
 * the button listeners then work from the stored phone. submitFollow sends the note on an IO
 * coroutine, then switches back to the main thread to re-enable the button and append the note to
 * the remark view, so the screen shows the new note without reloading.
 */
package cn.dranorel.caller.ui.call

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.util.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallDetailActivity : AppCompatActivity() {

    private var callId = 0
    /**
     * Set from the "phone" extra in onCreate, empty when missing; the redial, SMS and follow-up
     * actions all build on this value.
     */
    private var phone = ""
    private var customerName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_detail)

        // Missing extras fall back to 0 or an empty string, which the display code below turns
        // into placeholder text.
        callId = intent.getIntExtra("call_id", 0)
        phone = intent.getStringExtra("phone") ?: ""
        customerName = intent.getStringExtra("customer_name") ?: ""
        val callTime = intent.getLongExtra("call_time", 0)
        val duration = intent.getIntExtra("duration", 0)
        val status = intent.getIntExtra("status", 0)
        val failReason = intent.getStringExtra("fail_reason") ?: ""
        val intention = intent.getStringExtra("intention") ?: ""
        val remark = intent.getStringExtra("remark") ?: ""

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_phone).text = phone
        findViewById<TextView>(R.id.tv_customer_name).text =
            if (customerName.isEmpty()) "未知客户" else customerName

        // 状态显示
        if (status == 1) {
            findViewById<TextView>(R.id.tv_status).apply {
                text = "已接通"
                setTextColor(ContextCompat.getColor(this@CallDetailActivity, R.color.success))
            }
        } else {
            // Any status other than 1 lands here; an empty or unrecognised fail_reason falls
            // through to the generic last label.
            val reason = when (failReason) {
                "busy" -> "占线"
                "no_answer" -> "无人接听"
                "rejected" -> "拒接"
                "shutdown" -> "关机"
                "empty" -> "空号"
                else -> "未接通"
            }
            findViewById<TextView>(R.id.tv_status).apply {
                text = reason
                setTextColor(ContextCompat.getColor(this@CallDetailActivity, R.color.danger))
            }
        }

        // A duration of zero or less shows "-" instead of a formatted time.
        findViewById<TextView>(R.id.tv_duration).text =
            if (duration > 0) "时长: ${DeviceUtils.formatDuration(duration)}" else "时长: -"
        // call_time is in seconds and is multiplied by 1000 because Date takes milliseconds, so 60
        // becomes 60000; zero or less shows "-".
        findViewById<TextView>(R.id.tv_time).text =
            if (callTime > 0) SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(callTime * 1000)) else "-"

        // 意向
        findViewById<TextView>(R.id.tv_intention).text = intention.ifEmpty { "-" }

        // 备注
        findViewById<TextView>(R.id.tv_remark).text = remark.ifEmpty { "暂无备注" }

        // 添加跟进
        findViewById<Button>(R.id.btn_add_follow).setOnClickListener {
            // Trimmed so input made only of whitespace counts as empty and is rejected with a
            // toast.
            val content = findViewById<EditText>(R.id.et_follow).text.toString().trim()
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入跟进内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            submitFollow(content)
        }

        // 重拨
        findViewById<Button>(R.id.btn_redial).setOnClickListener {
            // The permission is checked at click time but never requested here; without it the
            // user only gets a toast.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } else {
                Toast.makeText(this, "请先授予电话权限", Toast.LENGTH_SHORT).show()
            }
        }

        // 发短信
        findViewById<Button>(R.id.btn_send_sms).setOnClickListener {
            // Opens a messaging app addressed to the stored phone with the saved template
            // pre-filled, so the user still reviews and sends it.
            val template = App.instance.prefs.smsTemplate
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).apply {
                putExtra("sms_body", template)
            })
        }
    }

    private fun submitFollow(content: String) {
        val btn = findViewById<Button>(R.id.btn_add_follow)
        // Stays disabled while the request is in flight, and both the success and failure branches
        // re-enable it, so one tap sends one request.
        btn.isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // This screen knows the phone, not the customer id: the server finds the customer by phone.
                App.instance.apiClient.service.addCustomerFollow(mapOf(
                    "customer_id" to "0",
                    "phone" to phone,
                    "content" to content
                ))
                // View updates must run on the main thread, hence the switch back from the IO
                // dispatcher.
                withContext(Dispatchers.Main) {
                    btn.isEnabled = true
                    Toast.makeText(this@CallDetailActivity, "跟进记录已保存", Toast.LENGTH_SHORT).show()
                    // 更新备注显示
                    val tvRemark = findViewById<TextView>(R.id.tv_remark)
                    val current = tvRemark.text.toString()
                    val time = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date())
                    // If the view still shows the placeholder, the note replaces it; otherwise it
                    // is appended on a new line, so existing text A becomes "A\n[time] note".
                    val newRemark = if (current == "暂无备注") "[$time] $content" else "$current\n[$time] $content"
                    tvRemark.text = newRemark
                    findViewById<EditText>(R.id.et_follow).setText("")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    btn.isEnabled = true
                    Toast.makeText(this@CallDetailActivity, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
