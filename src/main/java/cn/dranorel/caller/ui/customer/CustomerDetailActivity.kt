/*
 * Shows one customer's details and lets the user act on that customer. It loads the customer
 * record, call log and follow-up notes from the API client and renders them into the layout. From
 * this screen the user can dial the number, save a name or add a follow-up note. onCreate reads
 * the id and phone from the launching intent, wires the buttons, then calls loadDetail. loadDetail
 * fetches on an IO coroutine and switches to the main thread to fill the views and rebuild both
 * list containers. customerId is shared state: it starts from the intent, is replaced by the
 * server's id after a successful load, and gates saveName; addFollow posts a note and then calls
 * loadDetail again.
 */
package cn.dranorel.caller.ui.customer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CustomerCallLog
import cn.dranorel.caller.data.model.CustomerFollow
import cn.dranorel.caller.util.DeviceUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomerDetailActivity : AppCompatActivity() {

    /**
     * Zero means the id is not yet known: loadDetail then looks the customer up by phone, and
     * saveName refuses to send.
     */
    private var customerId = 0
    private var phone = ""
    /**
     * The pattern has no year; it formats both call times and follow-up times, always from the
     * render methods on the main thread.
     */
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_detail)

        // A missing extra yields 0, which routes loadDetail to the phone lookup.
        customerId = intent.getIntExtra("customer_id", 0)
        phone = intent.getStringExtra("phone") ?: ""
        val initName = intent.getStringExtra("customer_name") ?: ""

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_phone).text = phone
        findViewById<TextView>(R.id.tv_title).text = phone
        // The name from the intent shows at once; loadDetail replaces it only when the server
        // returns a non-empty name.
        findViewById<EditText>(R.id.et_name).setText(initName)

        findViewById<ImageView>(R.id.btn_call).setOnClickListener { dial() }
        findViewById<Button>(R.id.btn_save_name).setOnClickListener { saveName() }
        findViewById<Button>(R.id.btn_add_follow).setOnClickListener { addFollow() }

        loadDetail()
    }

    private fun loadDetail() {
        // Network calls run on the IO dispatcher in a fresh coroutine per call, so a reload after
        // addFollow starts its own request; leaving the screen cancels them.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A positive id queries by id; otherwise the named phone argument is used, so a
                // customer opened with only a phone still loads.
                val resp = if (customerId > 0) {
                    App.instance.apiClient.service.getCustomerDetail(customerId)
                } else {
                    App.instance.apiClient.service.getCustomerDetail(phone = phone)
                }
                // Views may only be touched on the main thread, so all results are applied inside
                // this switch.
                withContext(Dispatchers.Main) {
                    // An unsuccessful response leaves the screen unchanged with no message; only a
                    // thrown exception shows the failure toast.
                    if (resp.isSuccess) {
                        resp.data?.let { detail ->
                            detail.customer?.let { c ->
                                customerId = c.id
                                // An empty server name keeps whatever the field already holds.
                                if (c.name.isNotEmpty()) {
                                    findViewById<EditText>(R.id.et_name).setText(c.name)
                                }
                                findViewById<TextView>(R.id.tv_intention).text =
                                    "意向: ${c.intention.ifEmpty { "-" }}"
                                findViewById<TextView>(R.id.tv_call_count).text =
                                    "拨打${c.call_count}次 接通${c.connect_count}次"
                                // Status 0 and 1 get labels; any other value blanks the status
                                // text.
                                val statusText = when (c.status) {
                                    0 -> "待拨"
                                    1 -> "已拨"
                                    else -> ""
                                }
                                findViewById<TextView>(R.id.tv_status).text = statusText
                            }
                            // Both lists render even when the customer object is null.
                            renderCallLogs(detail.call_logs)
                            renderFollows(detail.follows)
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CustomerDetailActivity,
                        "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun renderCallLogs(logs: List<CustomerCallLog>) {
        val container = findViewById<LinearLayout>(R.id.layout_call_logs)
        // Clearing first makes each reload replace the rows instead of appending duplicates.
        container.removeAllViews()

        // An empty list shows one centred placeholder and stops.
        if (logs.isEmpty()) {
            val empty = TextView(this).apply {
                text = "暂无通话记录"
                setTextColor(0xFF999999.toInt())
                textSize = 13f
                gravity = android.view.Gravity.CENTER
                setPadding(0, 32, 0, 32)
            }
            container.addView(empty)
            return
        }

        for (log in logs) {
            // Each log becomes a row of three columns weighted 1 : 1 : 0.6 (time, result,
            // duration), followed by a divider.
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, 8, 0, 8)
            }

            // 时间
            row.addView(TextView(this).apply {
                // call_time is in seconds, so it is multiplied by 1000 to get the milliseconds
                // Date expects.
                text = dateFormat.format(Date(log.call_time * 1000))
                textSize = 13f
                setTextColor(0xFF999999.toInt())
                layoutParams = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })

            // 状态
            row.addView(TextView(this).apply {
                // Status 1 means connected; otherwise fail_reason picks a specific label, and an
                // unknown reason falls back to the generic not-connected text.
                text = if (log.status == 1) "已接通"
                else when (log.fail_reason) {
                    "no_answer" -> "未接听"
                    "rejected" -> "拒接"
                    "shutdown" -> "关机"
                    "busy" -> "占线"
                    "empty" -> "空号"
                    else -> "未接通"
                }
                textSize = 13f
                // Green for connected calls, red for every other status.
                setTextColor(if (log.status == 1) 0xFF52C41A.toInt() else 0xFFF5222D.toInt())
                layoutParams = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })

            // 时长
            row.addView(TextView(this).apply {
                // A duration of zero or less shows "--" instead of a formatted time.
                text = if (log.duration > 0) DeviceUtils.formatDuration(log.duration) else "--"
                textSize = 13f
                setTextColor(0xFF666666.toInt())
                layoutParams = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f)
                gravity = android.view.Gravity.END
            })

            container.addView(row)
            // A one-pixel light grey view separates consecutive rows.
            container.addView(android.view.View(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                setBackgroundColor(0xFFF0F0F0.toInt())
            })
        }
    }

    private fun renderFollows(follows: List<CustomerFollow>) {
        val container = findViewById<LinearLayout>(R.id.layout_follows)
        // Rebuilt from scratch, like the call log, so a reload shows a newly added note exactly
        // once.
        container.removeAllViews()

        if (follows.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "暂无跟进记录"
                setTextColor(0xFF999999.toInt())
                textSize = 13f
                gravity = android.view.Gravity.CENTER
                setPadding(0, 32, 0, 32)
            })
            return
        }

        for (f in follows) {
            container.addView(TextView(this).apply {
                val time = dateFormat.format(Date(f.created_at * 1000))
                // Each note is one line: bracketed time, agent name, then the content.
                text = "[$time] ${f.agent_name}: ${f.content}"
                textSize = 13f
                setTextColor(0xFF333333.toInt())
                setPadding(0, 6, 0, 6)
            })
        }
    }

    private fun dial() {
        // ACTION_CALL dials directly and needs CALL_PHONE. When it is not granted, the user only
        // gets a toast; no permission request is made here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        } else {
            Toast.makeText(this, "请先授予电话权限", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveName() {
        val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
        // Returns silently when the field is blank or no positive id is known yet.
        if (name.isEmpty() || customerId <= 0) return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Only a successful response counts as saved.
                val resp = App.instance.apiClient.service.updateCustomerName(mapOf(
                    "customer_id" to customerId.toString(),
                    "name" to name
                ))
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CustomerDetailActivity, if (resp.isSuccess) "姓名已保存" else "保存失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CustomerDetailActivity, "保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun addFollow() {
        val content = findViewById<EditText>(R.id.et_follow).text.toString().trim()
        // Unlike saveName, blank input is reported to the user.
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入跟进内容", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The id is sent as text and may be "0" when no load has resolved it; the phone is
                // always sent alongside.
                val resp = App.instance.apiClient.service.addCustomerFollow(mapOf(
                    "customer_id" to customerId.toString(),
                    "phone" to phone,
                    "content" to content
                ))
                withContext(Dispatchers.Main) {
                    if (!resp.isSuccess) {
                        Toast.makeText(this@CustomerDetailActivity, "保存失败", Toast.LENGTH_SHORT).show()
                        return@withContext
                    }
                    Toast.makeText(this@CustomerDetailActivity, "跟进已保存", Toast.LENGTH_SHORT).show()
                    // The input is cleared and the detail reloaded so the new note appears in the
                    // rebuilt list.
                    findViewById<EditText>(R.id.et_follow).setText("")
                    loadDetail()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CustomerDetailActivity, "保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
