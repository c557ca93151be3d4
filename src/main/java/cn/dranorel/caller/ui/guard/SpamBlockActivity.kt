/*
 * Runs the spam-blocking settings screen. The isMIUI check picks one of two paths: asking for the
 * call-screening role through RoleManager, or asking for the ANSWER_PHONE_CALLS permission. The
 * status card shows which path is active. The rule controls (mode, threshold, high-risk switch,
 * categories) read their starting state from prefs and write each change straight back to prefs.
 * Block-log rows are read from GuardDatabase on an IO coroutine and handed to the inner adapter on
 * the main thread. onCreate wires every section and then fetches server rules that may override
 * the stored threshold; onResume re-reads the role status and the log.
 */
package cn.dranorel.caller.ui.guard

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.GuardDatabase
import cn.dranorel.caller.data.local.entity.BlockLogEntity
import cn.dranorel.caller.databinding.ActivitySpamBlockBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 骚扰电话拦截 —— 双模式拦截
 *
 * 系统级模式（非 MIUI）：
 *   持有来电屏蔽角色（CALL_SCREENING）后，在响铃前拦截符合规则的骚扰电话。
 *
 * 兼容模式（MIUI）：
 *   MIUI 不开放来电屏蔽角色，改为申请接听管理权限（ANSWER_PHONE_CALLS），
 *   命中拦截规则的来电响一声后挂断；通讯录联系人不会被拦截。
 *
 * 页面还包括拦截规则设置、拦截记录与标记纠错。
 */
class SpamBlockActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate, before any setup call. Every other member reads it, so
     * nothing may touch it before that assignment.
     */
    private lateinit var binding: ActivitySpamBlockBinding
    private val prefs by lazy { App.instance.prefs }
    /**
     * Its first access happens inside an IO coroutine in loadBlockLog. Kotlin's default lazy mode
     * is synchronized, so concurrent first calls still get one value.
     */
    private val guardDb by lazy { GuardDatabase.getInstance(this) }
    private lateinit var logAdapter: BlockLogAdapter

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity starts, as the result API requires. The status is refreshed whatever the result is;
     * the toast appears only on RESULT_OK.
     */
    private val roleRequestLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        updateRoleStatus()
        if (it.resultCode == RESULT_OK) {
            Toast.makeText(this, "系统级拦截已激活！", Toast.LENGTH_SHORT).show()
        }
    }

    /** ANSWER_PHONE_CALLS 权限申请（兼容模式） */
    private val answerPermLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        updateRoleStatus()
        if (granted) {
            Toast.makeText(this, "兼容拦截已启用！骚扰电话来电将响一声后挂断。", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, "权限被拒绝，无法启用兼容拦截", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySpamBlockBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupRoleStatusCard()
        setupBlockSwitch()
        setupBlockRules()
        setupBlockLog()
        setupMarkReport()
        // Must run after setupBlockRules, because the fetched threshold is pushed into rgThreshold
        // and that group's listener is attached there.
        syncInterceptConfig()
        // 初始状态
        binding.cardBlockRules.visibility = if (prefs.spamBlockEnabled) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // The user may grant the role or permission in system settings, and new calls may be
        // blocked while the screen is away, so both are re-read on every return. On first start,
        // updateRoleStatus runs twice, because setupRoleStatusCard also calls it.
        updateRoleStatus()
        loadBlockLog()
    }

    private fun setupToolbar() {
        binding.btnBack.setOnClickListener { finish() }
    }

    private fun setupRoleStatusCard() {
        binding.btnActivateRole.setOnClickListener { requestCallScreeningRole() }
        updateRoleStatus()
    }

    /**
     * Chooses one of four card states. On the isMIUI path, only the answer permission counts and
     * the role is never checked. On the other path, only the held role counts. For example, a
     * device that is not matched by isMIUI, holds the permission but not the role, shows the
     * not-activated state.
     */
    private fun updateRoleStatus() {
        val isMIUI = isMIUI()
        val active = isCallScreeningActive()
        val hasAnswerPerm = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ANSWER_PHONE_CALLS
        ) == PackageManager.PERMISSION_GRANTED

        if (isMIUI) {
            if (hasAnswerPerm) {
                binding.tvRoleStatus.text = "兼容模式"
                binding.tvRoleStatus.setBackgroundResource(R.drawable.bg_tag_green)
                binding.btnActivateRole.text = "了解工作原理"
                binding.tvRoleDesc.text = "MIUI 不开放来电屏蔽角色，许查查已启用兼容拦截方案：\n\n" +
                        "• 来电响铃时自动查询号码标记\n" +
                        "• 命中拦截规则的骚扰电话响一声后立即挂断\n" +
                        "• 通讯录联系人不会被拦截\n\n" +
                        "效果与 360、腾讯管家 MIUI 版一致。"
            } else {
                binding.tvRoleStatus.text = "需要授权"
                binding.tvRoleStatus.setBackgroundResource(R.drawable.bg_tag_gray)
                binding.btnActivateRole.text = "授权挂断权限"
                binding.tvRoleDesc.text = "MIUI 不支持来电屏蔽角色，但许查查可通过「接听管理」权限实现兼容拦截。\n" +
                        "点击授权后，骚扰电话来电响一声即自动挂断。"
            }
        } else {
            if (active) {
                binding.tvRoleStatus.text = "系统级已激活"
                binding.tvRoleStatus.setBackgroundResource(R.drawable.bg_tag_green)
                binding.btnActivateRole.text = "重新授权"
                binding.tvRoleDesc.text = "系统级拦截已生效。符合规则的骚扰电话将在响铃前自动被拦截，不会有任何响声。"
            } else {
                binding.tvRoleStatus.text = "未激活"
                binding.tvRoleStatus.setBackgroundResource(R.drawable.bg_tag_gray)
                binding.btnActivateRole.text = "激活系统级拦截权限"
                binding.tvRoleDesc.text = "需要获得「来电显示与骚扰拦截」系统权限，才能在接通前自动挂断骚扰电话。\n未激活时，仍可通过浮窗提醒查看来电信息（需打开来电防护）。"
            }
        }
    }

    private fun isCallScreeningActive(): Boolean {
        // RoleManager exists only from API 29, so older devices always report the role as not
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roleManager = getSystemService(RoleManager::class.java)
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /**
     * 用系统属性 ro.miui.ui.version.name 判定是否 MIUI，
     * 出错时回退为按 Build.MANUFACTURER 判断。
     */
    private fun isMIUI(): Boolean = try {
        // SystemProperties.get returns an empty string for an unset key, and getSystemProperty
        // returns null when reflection fails. Both count as false through the blank test.
        val prop = getSystemProperty("ro.miui.ui.version.name")
        !prop.isNullOrBlank()
    } catch (e: Exception) {
        Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
    }

    /** 通过反射读 SystemProperties.get(key)，失败时返回 null */
    private fun getSystemProperty(key: String): String? = try {
        val clazz = Class.forName("android.os.SystemProperties")
        val method = clazz.getMethod("get", String::class.java)
        // The safe cast turns any non-String result into null instead of throwing.
        method.invoke(null, key) as? String
    } catch (e: Exception) { null }

    /**
     * Has three outcomes. On the isMIUI path it either explains the method (permission already
     * held) or requests the permission, and it never asks for the role. Otherwise it launches the
     * role request on API 29+ when the role is available. All remaining cases fall through to the
     * manual-setup dialog.
     */
    private fun requestCallScreeningRole() {
        if (isMIUI()) {
            // MIUI：申请 ANSWER_PHONE_CALLS 权限（兼容挂断方案）
            val hasPerm = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ANSWER_PHONE_CALLS
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPerm) {
                AlertDialog.Builder(this)
                    .setTitle("兼容拦截工作原理")
                    .setMessage("许查查在 MIUI 上采用与 360、腾讯管家相同的兼容方案：\n\n" +
                            "① 监听系统来电广播（PHONE_STATE）\n" +
                            "② 获取来电号码，查询许查查标记数据库\n" +
                            "③ 命中拦截规则时，调用系统接听管理接口（endCall）\n\n" +
                            "与系统级方案的区别：\n" +
                            "• 系统级（非MIUI）：响铃前即拦截，完全无声\n" +
                            "• 兼容方案（MIUI）：响一声后挂断\n\n" +
                            "通讯录联系人不受影响，永远不会被拦截。")
                    .setPositiveButton("知道了", null)
                    .show()
            } else {
                answerPermLauncher.launch(Manifest.permission.ANSWER_PHONE_CALLS)
            }
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            // A device without this role makes isRoleAvailable false, which also leads to the
            // manual dialog below.
            if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                roleRequestLauncher.launch(intent)
                return
            }
        }
        AlertDialog.Builder(this)
            .setTitle("手动激活方式")
            .setMessage("您的系统版本不支持自动授权，请手动设置：\n\n" +
                    "• 华为/鸿蒙：手机管家 → 骚扰拦截 → 第三方拦截\n" +
                    "• 三星：电话 → 设置 → 来电显示和骚扰防护\n" +
                    "• OPPO/一加：电话 → 设置 → 骚扰拦截\n\n" +
                    "在「来电显示与骚扰应用」中选择「许查查」。")
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun setupBlockSwitch() {
        // Set before the listener is attached, so restoring the saved state does not write it back
        // to prefs.
        binding.switchSpamBlock.isChecked = prefs.spamBlockEnabled
        binding.switchSpamBlock.setOnCheckedChangeListener { _, checked ->
            prefs.spamBlockEnabled = checked
            binding.cardBlockRules.visibility = if (checked) View.VISIBLE else View.GONE
        }
    }

    private fun setupBlockRules() {
        // Any stored mode other than "silent", including an unknown value, shows as the notify
        // button.
        if (prefs.spamBlockMode == "silent") binding.rbModeSilent.isChecked = true
        else binding.rbModeNotify.isChecked = true
        binding.rgBlockMode.setOnCheckedChangeListener { _, id ->
            prefs.spamBlockMode = if (id == R.id.rb_mode_silent) "silent" else "notify"
        }
        // A stored value other than 10 or 100, such as 50 from the server, checks the 30 button.
        // The listener is not attached yet, so prefs keeps 50 until the user picks a button.
        when (prefs.spamBlockThreshold) {
            10 -> binding.rbThreshold10.isChecked = true
            100 -> binding.rbThreshold100.isChecked = true
            else -> binding.rbThreshold30.isChecked = true
        }
        binding.rgThreshold.setOnCheckedChangeListener { _, id ->
            prefs.spamBlockThreshold = when (id) {
                R.id.rb_threshold_10 -> 10
                R.id.rb_threshold_100 -> 100
                else -> 30
            }
        }
        binding.switchHighRisk.isChecked = prefs.spamBlockHighRisk
        binding.switchHighRisk.setOnCheckedChangeListener { _, checked ->
            prefs.spamBlockHighRisk = checked
        }
        // Boxes are matched by substring. For example, a stored "营销" checks the marketing box. The
        // next box change then saves "广告" in its place and drops any stored category not covered
        // by the four boxes.
        val cats = prefs.spamBlockCategories
        binding.cbCatFraud.isChecked = cats.any { it.contains("诈骗") }
        binding.cbCatSpam.isChecked = cats.any { it.contains("骚扰") }
        binding.cbCatMarketing.isChecked = cats.any { it.contains("广告") || it.contains("营销") }
        binding.cbCatDebt.isChecked = cats.any { it.contains("催收") }

        // Rebuilds the whole set from all four boxes on each change, so the saved set always
        // mirrors the screen. For example, fraud plus marketing saves {"诈骗", "广告"}, and no boxes
        // saves an empty set.
        val catChangeListener = {
            val newCats = mutableSetOf<String>()
            if (binding.cbCatFraud.isChecked) newCats.add("诈骗")
            if (binding.cbCatSpam.isChecked) newCats.add("骚扰")
            if (binding.cbCatMarketing.isChecked) newCats.add("广告")
            if (binding.cbCatDebt.isChecked) newCats.add("催收")
            prefs.spamBlockCategories = newCats
        }
        // Attached only after the initial isChecked assignments, so restoring state does not
        // trigger a save.
        binding.cbCatFraud.setOnCheckedChangeListener { _, _ -> catChangeListener() }
        binding.cbCatSpam.setOnCheckedChangeListener { _, _ -> catChangeListener() }
        binding.cbCatMarketing.setOnCheckedChangeListener { _, _ -> catChangeListener() }
        binding.cbCatDebt.setOnCheckedChangeListener { _, _ -> catChangeListener() }
    }

    private fun setupBlockLog() {
        // Created here, before onResume first calls loadBlockLog, because that method uses the
        // lateinit adapter.
        logAdapter = BlockLogAdapter()
        binding.rvBlockLog.layoutManager = LinearLayoutManager(this)
        binding.rvBlockLog.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.rvBlockLog.adapter = logAdapter
        binding.btnClearLog.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清空拦截记录")
                .setMessage("确定清空全部拦截记录吗？")
                .setPositiveButton("清空") { _, _ ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // Cleared on IO, then reloaded on the main thread, so the count shows 0
                        // and the empty text appears.
                        guardDb.blockLogDao().clearAll()
                        withContext(Dispatchers.Main) { loadBlockLog() }
                    }
                }
                .setNegativeButton("取消", null).show()
        }
    }

    private fun loadBlockLog() {
        CoroutineScope(Dispatchers.IO).launch {
            // The list is capped at 50 while the count covers every row. For example, 120 records
            // show 50 rows and "共120次".
            val logs = guardDb.blockLogDao().getRecent(50)
            val total = guardDb.blockLogDao().count()
            withContext(Dispatchers.Main) {
                binding.tvBlockCount.text = "共${total}次"
                // On empty, submitList is not called. The adapter keeps its old rows, and the
                // RecyclerView is simply hidden.
                if (logs.isEmpty()) {
                    binding.tvLogEmpty.visibility = View.VISIBLE
                    binding.rvBlockLog.visibility = View.GONE
                } else {
                    binding.tvLogEmpty.visibility = View.GONE
                    binding.rvBlockLog.visibility = View.VISIBLE
                    logAdapter.submitList(logs)
                }
            }
        }
    }

    // ===================== 「标为骚扰纠错」 =====================

    private fun setupMarkReport() {
        // Makes wrong-mark the default choice, so markTypeId is -1 unless enterprise is picked.
        binding.rbReportWrong.isChecked = true

        binding.btnSubmitReport.setOnClickListener {
            val phone = binding.etReportPhone.text?.toString()?.trim() ?: ""
            // submitReport maps 0 to the enterprise reason and any other value to the wrong-mark
            // reason.
            val markTypeId = when {
                binding.rbReportEnterprise.isChecked -> 0    // 要求改为企业黄页
                binding.rbReportWrong.isChecked -> -1        // 标记有误
                else -> -1
            }
            // Only the trimmed length is tested: 7 or more characters pass.
            if (phone.length < 7) {
                Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            submitReport(phone, markTypeId)
        }
    }

    private fun submitReport(phone: String, markTypeId: Int) {
        val reason = when (markTypeId) {
            0 -> "应识别为企业黄页"
            else -> "标记类型错误，请核实"
        }
        // Disabled while the request runs. The finally block re-enables it after success, a server
        // error or an exception.
        binding.btnSubmitReport.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Only the phone number and a fixed reason text are sent; markTypeId itself is not
                // part of the request map.
                val resp = App.instance.apiClient.service.callerCorrect(
                    mapOf("phone" to phone, "reason" to reason)
                )
                withContext(Dispatchers.Main) {
                    // Cleared on any server response, accepted or not, but kept when the call
                    // throws.
                    binding.etReportPhone.setText("")
                    // Code 0 means accepted. Otherwise the server's message is shown, or the
                    // fallback when that message is empty.
                    val msg = if (resp.code == 0) "纠错申请已提交，人工审核后生效"
                              else resp.msg.ifEmpty { "提交失败，请稍后重试" }
                    Toast.makeText(this@SpamBlockActivity, msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SpamBlockActivity, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            } finally {
                withContext(Dispatchers.Main) { binding.btnSubmitReport.isEnabled = true }
            }
        }
    }

    // ===================== 拉取拦截配置 =====================
    private fun syncInterceptConfig() {
        // Any failure is swallowed, so the prefs keep their earlier values.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = App.instance.apiClient.service.getDialRules()
                if (resp.code == 0 && resp.data != null) {
                    val rules = resp.data
                    // Written from the IO coroutine, unlike the threshold, which is applied on the
                    // main thread together with the radio change.
                    prefs.allowCustomMark = (rules.allow_custom_mark == 1)
                    val thr = rules.intercept_block_threshold
                    // A zero or negative server threshold leaves the local setting untouched.
                    if (thr > 0) {
                        withContext(Dispatchers.Main) {
                            // If this changes the checked button, the rgThreshold listener fires
                            // and stores that button's value, so thr is saved after it. For
                            // example, thr = 50 selects 30 and the saved threshold stays 50.
                            when {
                                thr <= 10 -> binding.rbThreshold10.isChecked = true
                                thr >= 100 -> binding.rbThreshold100.isChecked = true
                                else -> binding.rbThreshold30.isChecked = true
                            }
                            prefs.spamBlockThreshold = thr
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Each submitList replaces every row and redraws the whole list. The rows are copied into its
     * own list, so later changes to the caller's list do not reach it.
     */
    inner class BlockLogAdapter : RecyclerView.Adapter<BlockLogAdapter.VH>() {
        private val items = mutableListOf<BlockLogEntity>()
        /**
         * Produces text such as "03-07 14:05". It is used only from bind, on the main thread.
         */
        private val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        fun submitList(list: List<BlockLogEntity>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_block_log, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size
        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val riskBar: View = itemView.findViewById(R.id.view_risk_bar)
            private val tvPhone: TextView = itemView.findViewById(R.id.tv_log_phone)
            private val tvMark: TextView = itemView.findViewById(R.id.tv_log_mark)
            private val tvTime: TextView = itemView.findViewById(R.id.tv_log_time)
            fun bind(item: BlockLogEntity) {
                tvPhone.text = item.phone
                // 标记描述：标记类型与标记人数拼接，都没有时显示默认文案
                val markText = buildString {
                    if (item.mark.isNotBlank()) append(item.mark)
                    if (item.mark_count > 0) {
                        if (isNotEmpty()) append(" · ")
                        append("被${item.mark_count}人标记")
                    }
                    // Reached only when the mark is blank and the count is zero or negative.
                    if (isEmpty()) append("已被标记")
                }
                tvMark.text = markText
                // Date(Long) reads blocked_at as milliseconds since the epoch.
                tvTime.text = sdf.format(Date(item.blocked_at))
                // 风险色条：high 红 / mid 橙 / 其余灰
                riskBar.setBackgroundColor(when (item.risk) {
                    "high" -> Color.parseColor("#E53935")
                    "mid" -> ContextCompat.getColor(itemView.context, R.color.xcc_orange)
                    else -> ContextCompat.getColor(itemView.context, R.color.text_secondary)
                })
            }
        }
    }
}
