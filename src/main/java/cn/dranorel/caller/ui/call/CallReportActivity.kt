/*
 * Shows the form for reporting a finished call's outcome and sends that report. Call details come
 * from intent extras, and a pending-dial client comes from prefs. The button handlers write the
 * selection fields, and submitReport reads them in one coroutine. That coroutine updates a local
 * pending record, posts the report, marks the record uploaded on success, then may save the number
 * as a customer and add a client follow-up before finishing. parseIntent must run before the setup
 * methods that read customerId or isClientMode, and reason buttons must exist before selectReason
 * is called.
 */
package cn.dranorel.caller.ui.call

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.SmsManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CallReportRequest
import cn.dranorel.caller.data.model.ClientFollowReq
import cn.dranorel.caller.data.model.SaveAsCustomerReq
import cn.dranorel.caller.databinding.ActivityCallReportBinding
import cn.dranorel.caller.service.CallManager
import cn.dranorel.caller.service.FloatWindowManager
import cn.dranorel.caller.util.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallReportActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches, so that only this SMS request
         * triggers a retry of sendSms.
         */
        private const val SMS_PERMISSION_CODE = 1001
    }

    private lateinit var binding: ActivityCallReportBinding

    private var phone = ""
    private var customerName = ""
    /**
     * 0 means no existing customer: setupSaveAsCustomer then shows the save switch, and
     * submitReport only calls saveAsCustomer when this is still 0.
     */
    private var customerId = 0
    private var taskId = 0
    private var duration = 0
    private var isConnected = false
    private var callTime = 0L
    private var connectTime = 0L
    private var simSlot = 0

    /**
     * -1 means nothing chosen, 0 not connected, 1 connected; onCreate always sets 0 or 1, and
     * submitReport refuses -1.
     */
    private var selectedStatus = -1
    /**
     * "none" marks that no reason is chosen; submitReport blocks a not-connected report while it
     * holds "none", and choosing connected resets it to this value.
     */
    private var selectedFailReason = "none"
    /**
     * Stays empty when no level is tapped, and the empty value is sent as is to the report,
     * customer and follow-up requests.
     */
    private var selectedIntention = ""
    private var shouldSaveAsCustomer = false

    /**
     * Set together with isClientMode only in parseIntent, when the stored pending dial matches
     * this call's phone.
     */
    private var pendingClientId = 0
    /**
     * Days until the next visit, taken from the spinner; 0 means no visit is set and matches the
     * spinner's first option.
     */
    private var selectedNextDays = 0
    private var isClientMode = false

    /**
     * Each button paired with the code it stands for; selectReason walks the whole list to repaint
     * every button.
     */
    private lateinit var reasonButtons: List<Pair<TextView, String>>
    private lateinit var intentionButtons: List<Pair<TextView, String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallReportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 关闭浮窗
        FloatWindowManager.dismiss()

        // Runs first because setupSaveAsCustomer reads customerId and setupNextVisitSpinner reads
        // isClientMode, both filled here.
        parseIntent()
        setupToolbar()
        setupStatusButtons()
        setupReasonButtons()
        setupIntentionButtons()
        setupSmsButton()
        setupSaveAsCustomer()
        setupSubmitButton()
        setupNextVisitSpinner()

        // Preselects the status from the call result. If the extra fail_reason is missing,
        // "no_answer" is highlighted; if it is "" or "none", no reason is highlighted and submit
        // will ask for one. This has to follow setupReasonButtons, or selectReason would touch an
        // uninitialised list.
        if (isConnected) {
            selectStatus(1)
        } else {
            selectStatus(0)
            val reason = intent.getStringExtra("fail_reason") ?: "no_answer"
            if (reason.isNotEmpty() && reason != "none") {
                selectReason(reason)
            }
        }
    }

    private fun parseIntent() {
        phone = intent.getStringExtra("phone") ?: ""
        customerName = intent.getStringExtra("customer_name") ?: ""
        customerId = intent.getIntExtra("customer_id", 0)
        taskId = intent.getIntExtra("task_id", 0)
        duration = intent.getIntExtra("duration", 0)
        isConnected = intent.getBooleanExtra("is_connected", false)
        callTime = intent.getLongExtra("call_time", 0)
        connectTime = intent.getLongExtra("connect_time", 0)
        simSlot = intent.getIntExtra("sim_slot", 0)

        // Client mode needs a positive stored id and a stored phone exactly equal to this call's
        // phone. For example, id 42 with a matching phone sets pendingClientId to 42; a different
        // number leaves client mode off.
        val prefs = App.instance.prefs
        val pendingId = prefs.pendingDialClientId
        val pendingPhone = prefs.pendingDialPhone
        if (pendingId > 0 && pendingPhone.isNotEmpty() && pendingPhone == phone) {
            pendingClientId = pendingId
            isClientMode = true
        }

        binding.tvPhone.text = phone
        binding.tvCustomerName.text = customerName.ifEmpty { "未知客户" }
        binding.etCustomerName.setText(customerName)
        // The label depends only on duration: 0 shows the not-connected text even when
        // is_connected was true.
        binding.tvDuration.text = if (duration > 0)
            "通话时长: ${DeviceUtils.formatDuration(duration)}"
        else "通话时长: 未接通"
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnClose.setOnClickListener { finish() }
    }

    private fun setupStatusButtons() {
        binding.btnConnected.setOnClickListener { selectStatus(1) }
        binding.btnNotConnected.setOnClickListener { selectStatus(0) }
    }

    /**
     * Repaints both status buttons so only one looks selected. Choosing connected also hides the
     * reason panel and clears the reason; choosing not connected shows the panel and keeps
     * whatever reason was stored before.
     */
    private fun selectStatus(status: Int) {
        selectedStatus = status
        if (status == 1) {
            binding.btnConnected.setBackgroundResource(R.drawable.bg_status_connected)
            binding.btnConnected.setTextColor(getColor(R.color.success))
            binding.btnNotConnected.setBackgroundResource(R.drawable.bg_status_btn_normal)
            binding.btnNotConnected.setTextColor(getColor(R.color.text_primary))
            binding.layoutFailReason.visibility = View.GONE
            selectedFailReason = "none"
        } else {
            binding.btnNotConnected.setBackgroundResource(R.drawable.bg_status_not_connected)
            binding.btnNotConnected.setTextColor(getColor(R.color.danger))
            binding.btnConnected.setBackgroundResource(R.drawable.bg_status_btn_normal)
            binding.btnConnected.setTextColor(getColor(R.color.text_primary))
            binding.layoutFailReason.visibility = View.VISIBLE
        }
    }

    private fun setupReasonButtons() {
        reasonButtons = listOf(
            binding.btnNoAnswer to "no_answer", binding.btnRejected to "rejected",
            binding.btnEmpty to "empty", binding.btnShutdown to "shutdown",
            binding.btnBusy to "busy"
        )
        // Each listener captures its own code, so a tap stores that code through selectReason.
        reasonButtons.forEach { (btn, r) -> btn.setOnClickListener { selectReason(r) } }
    }

    /**
     * Stores the code, highlights the matching button and resets the rest. A code outside the five
     * listed is still stored, but no button is highlighted.
     */
    private fun selectReason(reason: String) {
        selectedFailReason = reason
        reasonButtons.forEach { (btn, r) ->
            if (r == reason) {
                btn.setBackgroundResource(R.drawable.bg_reason_selected)
                btn.setTextColor(getColor(R.color.primary))
            } else {
                btn.setBackgroundResource(R.drawable.bg_reason_normal)
                btn.setTextColor(getColor(R.color.text_secondary))
            }
        }
    }

    private fun setupIntentionButtons() {
        intentionButtons = listOf(
            binding.btnIntentionA to "A", binding.btnIntentionB to "B", binding.btnIntentionC to "C",
            binding.btnIntentionD to "D", binding.btnIntentionE to "E"
        )
        intentionButtons.forEach { (btn, l) -> btn.setOnClickListener { selectIntention(l) } }
    }

    /**
     * Same single-choice pattern as selectReason, for intention levels A to E.
     */
    private fun selectIntention(level: String) {
        selectedIntention = level
        intentionButtons.forEach { (btn, l) ->
            if (l == level) {
                btn.setBackgroundResource(R.drawable.bg_intention_selected)
                btn.setTextColor(getColor(R.color.text_white))
            } else {
                btn.setBackgroundResource(R.drawable.bg_intention_normal)
                btn.setTextColor(getColor(R.color.text_primary))
            }
        }
    }

    /**
     * Shown only in client mode. The values list runs parallel to options, so position 2 ("3天后")
     * stores 3 days.
     */
    private fun setupNextVisitSpinner() {
        if (!isClientMode) {
            binding.layoutNextVisit.visibility = View.GONE
            return
        }
        binding.layoutNextVisit.visibility = View.VISIBLE
        val options = listOf("不设置回访", "1天后", "3天后", "7天后", "15天后", "30天后")
        val values = listOf(0, 1, 3, 7, 15, 30)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerNextVisit.adapter = adapter
        binding.spinnerNextVisit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { selectedNextDays = values[position] }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * The template is read once here to decide whether the button is shown; sendSms reads it again
     * when tapped.
     */
    private fun setupSmsButton() {
        val tpl = App.instance.prefs.smsTemplate
        if (tpl.isEmpty()) binding.btnSendSms.visibility = View.GONE
        else binding.btnSendSms.setOnClickListener { sendSms() }
    }

    /**
     * The checks run in order: phone, then template, then permission. Without permission it
     * requests it and returns, and onRequestPermissionsResult calls back in once it is granted.
     * divideMessage splits a long template into parts sent as one multipart message. No sent or
     * delivery intents are passed, so the success toast means only that the call did not throw.
     */
    private fun sendSms() {
        if (phone.isEmpty()) { Toast.makeText(this, "号码为空，无法发送短信", Toast.LENGTH_SHORT).show(); return }
        val tpl = App.instance.prefs.smsTemplate
        if (tpl.isEmpty()) { Toast.makeText(this, "未设置短信模板", Toast.LENGTH_SHORT).show(); return }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), SMS_PERMISSION_CODE)
            return
        }
        try {
            val sm = SmsManager.getDefault()
            val parts = sm.divideMessage(tpl)
            sm.sendMultipartTextMessage(phone, null, parts, null, null)
            Toast.makeText(this, "短信已发送", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { Toast.makeText(this, "短信发送失败: ${e.message}", Toast.LENGTH_SHORT).show() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SMS_PERMISSION_CODE) {
            // One permission is requested, so only the first result is checked; an empty array, as
            // on a cancelled request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) sendSms()
            else Toast.makeText(this, "需要短信权限才能发送", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupSaveAsCustomer() {
        // A known customer (id above 0) hides the switch, so shouldSaveAsCustomer stays false.
        if (customerId > 0) { binding.layoutSaveAsCustomer.visibility = View.GONE; return }
        binding.layoutSaveAsCustomer.visibility = View.VISIBLE
        binding.switchSaveAsCustomer.setOnCheckedChangeListener { _, c -> shouldSaveAsCustomer = c }
    }

    private fun setupSubmitButton() { binding.btnSubmit.setOnClickListener { submitReport() } }

    private fun submitReport() {
        // Validation runs on the main thread before anything is disabled, so a rejected tap leaves
        // the button usable.
        if (selectedStatus == -1) { Toast.makeText(this, "请选择接通状态", Toast.LENGTH_SHORT).show(); return }
        if (selectedStatus == 0 && selectedFailReason == "none") { Toast.makeText(this, "请选择未接通原因", Toast.LENGTH_SHORT).show(); return }

        val remark = binding.etRemark.text.toString().trim()
        val editedName = binding.etCustomerName.text.toString().trim()

        // Disabling the button stops a second tap from launching another submission. It is never
        // re-enabled, because both the success path and the catch call finish().
        binding.btnSubmit.isEnabled = false
        binding.btnSubmit.text = "提交中..."

        // Database and network calls are moved to Dispatchers.IO; the toasts and finish run back
        // on the main thread in lifecycleScope.
        lifecycleScope.launch {
            try {
                // ★ 先查询最新待上报记录（在更新之前）
                val latestReport = withContext(Dispatchers.IO) {
                    // A null result skips both the local update and markUploaded, while the report
                    // is still sent.
                    App.instance.database.pendingCallDao().getLatestUnuploaded()
                }

                // ★ 更新本地记录的状态和备注
                if (latestReport != null) {
                    withContext(Dispatchers.IO) {
                        App.instance.database.pendingCallDao()
                            .updateReport(latestReport.localId, selectedIntention, remark, selectedFailReason, selectedStatus)
                    }
                }

                // ★ 从 Intent 提取本地任务名
                val localTaskName = intent.getStringExtra("local_task_name") ?: ""

                // dial_mode is 2 while auto dialing is active, otherwise 1. customer_name_update carries
                // the edited name, which may be empty.
                val reportBody = CallReportRequest(
                    task_id = taskId,
                    customer_id = customerId,
                    phone = phone,
                    call_time = callTime,
                    connect_time = connectTime,
                    duration = duration,
                    status = selectedStatus,
                    fail_reason = selectedFailReason,
                    dial_mode = if (CallManager.isAutoDialing) 2 else 1,
                    intention = selectedIntention,
                    remark = remark,
                    sim_slot = simSlot,
                    device_id = DeviceUtils.getDeviceId(this@CallReportActivity),
                    local_task_name = localTaskName,
                    customer_name_update = editedName
                )

                // A thrown exception here, such as a network error, skips everything below and
                // goes to the outer catch.
                val resp = withContext(Dispatchers.IO) {
                    App.instance.apiClient.service.reportCall(reportBody)
                }
                // 0 when the server refuses or returns no data; it is passed on as the log id in
                // SaveAsCustomerReq.
                val logId = if (resp.isSuccess && resp.data != null) resp.data.call_log_id else 0
                
                // ★ 上传成功后，将本地记录标记为已上传
                if (resp.isSuccess && latestReport != null) {
                    withContext(Dispatchers.IO) {
                        App.instance.database.pendingCallDao().markUploaded(latestReport.localId)
                    }
                }
                
                // Reached whenever reportCall returns without throwing; a refused report says so,
                // and its local record stays unuploaded for the next upload.
                CallManager.clearCurrent()
                Toast.makeText(this@CallReportActivity, if (resp.isSuccess) "上报成功" else "上报失败：${resp.msg}，已保存本地，稍后自动上传", Toast.LENGTH_SHORT).show()

                // 转为客户
                if (shouldSaveAsCustomer && customerId == 0) {
                    // Has its own catch, so a failure here shows its own toast instead of reaching
                    // the outer catch, which would wrongly say the report was saved locally.
                    try {
                        val cr = withContext(Dispatchers.IO) {
                            App.instance.apiClient.service.saveAsCustomer(
                                SaveAsCustomerReq(phone, editedName, selectedIntention, logId)
                            )
                        }
                        // The elvis applies only to the else branch: a refused request with a null
                        // msg shows "转客户失败".
                        Toast.makeText(this@CallReportActivity, if (cr.isSuccess) "已加入客户库" else cr.msg ?: "转客户失败", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this@CallReportActivity, "转客户失败，请在通话记录中手动操作", Toast.LENGTH_SHORT).show()
                    }
                }

                // 客户回访模式
                var followSent = true
                // followSent starts true, so outside client mode the pending dial prefs are still
                // cleared below.
                if (isClientMode && pendingClientId > 0) {
                    followSent = try {
                        withContext(Dispatchers.IO) {
                            // An empty remark is sent as "通话跟进". A failure is told but never stops
                            // the activity from finishing.
                            App.instance.apiClient.service.addClientFollow(
                                ClientFollowReq(pendingClientId, if (remark.isEmpty()) "通话跟进" else remark, selectedIntention, selectedNextDays)
                            )
                        }.isSuccess
                    } catch (_: Exception) { false }
                    // Both a refused response and a thrown exception end up as false here.
                    if (!followSent) Toast.makeText(this@CallReportActivity, "跟进记录保存失败", Toast.LENGTH_SHORT).show()
                }

                // Pending dial state is cleared only on this path, and kept when the follow-up
                // failed, so the client's next call report sends one again. If anything above
                // throws, the catch below leaves it set.
                if (followSent) App.instance.prefs.apply { pendingDialClientId = 0; pendingDialPhone = "" }
                // Reached on every path that did not throw, whatever the report, customer or
                // follow-up results were.
                finish()
            } catch (e: Exception) {
                // Reached when the local lookup, local update, report call or prefs step throws.
                // The current call is still cleared, but the local record is not marked uploaded
                // and the pending dial prefs are kept.
                CallManager.clearCurrent()
                Toast.makeText(this@CallReportActivity, "已保存本地，稍后自动上传", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
