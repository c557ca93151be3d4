/*
 * Loads dial-related preferences into this screen's widgets and writes them back only when the
 * save button is pressed. onCreate reads the SIM list once into simInfoList and then runs each
 * setup step. Each step fills one section from prefs, and setupSimPhones builds one number row per
 * SIM in code, recording each EditText in simPhoneEdits. The save handler reads every widget back,
 * rejects an invalid time range before writing anything, clamps the numeric values, persists them
 * and closes the activity. The SIM list must be loaded before setupSimStrategy and setupSimPhones
 * run, because both read simInfoList.
 */
package cn.dranorel.caller.ui.settings

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.util.DeviceUtils
import cn.dranorel.caller.util.SimCardInfo

/**
 * 拨号参数Activity + SIM卡策略 + 自动号码识别
 */
class DialSettingsActivity : AppCompatActivity() {

    /**
     * Lazily resolved on first access, which happens inside the setup steps called from onCreate.
     */
    private val prefs by lazy { App.instance.prefs }
    /**
     * Replaced once in onCreate; when it is empty, each setup step substitutes a single
     * placeholder SIM.
     */
    private var simInfoList: List<SimCardInfo> = emptyList()
    /**
     * Keyed by slotIndex rather than row position, so save writes each number back to the slot it
     * was read from.
     */
    private val simPhoneEdits = mutableMapOf<Int, EditText>() // simSlot -> EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dial_settings)

        // Has to run before the setup calls below, since setupSimStrategy and setupSimPhones read
        // simInfoList.
        simInfoList = DeviceUtils.getSimInfoList(this)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        setupSimStrategy()
        setupDialMode()
        setupPostCallSettings()
        setupDialParams()
        setupTimePickers()
        setupSimPhones()
        setupCallChannel()
        setupSaveButton()
    }

    // ──── SIM卡策略 ──────────────────────────────────────────────

    private fun setupSimStrategy() {
        val rgStrategy = findViewById<RadioGroup>(R.id.rg_sim_strategy)
        val spinnerDefaultSim = findViewById<Spinner>(R.id.spinner_default_sim)
        val spinnerFixedSim = findViewById<Spinner>(R.id.spinner_fixed_sim)

        // Kept at least 1 so that coerceIn(0, simCount - 1) has a valid range; with no SIM it
        // would be 0..-1, and coerceIn throws on an empty range.
        val simCount = simInfoList.size.coerceAtLeast(1)
        // A single "SIM 1" option keeps the spinners non-empty when no SIM is detected, matching
        // the simCount of 1.
        val simOptions = simInfoList.map { it.displayLabel }.toTypedArray().ifEmpty {
            arrayOf("SIM 1")
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, simOptions)
        spinnerDefaultSim.adapter = adapter
        // Out-of-range saved slots are clamped, e.g. a saved slot 3 with 2 SIMs selects position
        // 1.
        spinnerDefaultSim.setSelection(prefs.defaultSimSlot.coerceIn(0, simCount - 1))

        // Checked for null because this view may be absent from the layout; save looks it up as
        // nullable too.
        if (spinnerFixedSim != null) {
            spinnerFixedSim.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, simOptions)
            // The fixed strategy is stored as "fixed_<n>", e.g. "fixed_1" gives 1, while "smart"
            // or "round_robin" leave a non-number and fall back to 0.
            val fixedSlot = prefs.simStrategy.removePrefix("fixed_").toIntOrNull() ?: 0
            spinnerFixedSim.setSelection(fixedSlot.coerceIn(0, simCount - 1))
        }

        // Reports the detected count, not the clamped one, so no SIM shows as 0.
        findViewById<android.widget.TextView?>(R.id.tv_sim_info)?.text =
            "当前设备检测到 ${simInfoList.size} 张SIM卡"

        // Any unrecognised stored value selects smart, just as save writes "smart" for any
        // unmatched radio id.
        when {
            prefs.simStrategy.startsWith("fixed_") -> rgStrategy.check(R.id.rb_fixed_sim)
            prefs.simStrategy == "round_robin" -> rgStrategy.check(R.id.rb_round_robin)
            else -> rgStrategy.check(R.id.rb_smart)
        }

        // Applied once by hand because the listener is attached only after the initial check()
        // call.
        updateSimVisibility(rgStrategy.checkedRadioButtonId)
        rgStrategy.setOnCheckedChangeListener { _, checkedId ->
            updateSimVisibility(checkedId)
        }
    }

    /**
     * The fixed-SIM row shows only under the fixed strategy, while the default-SIM row shows under
     * fixed and round robin and hides under smart.
     */
    private fun updateSimVisibility(checkedId: Int) {
        val layoutFixed = findViewById<LinearLayout?>(R.id.layout_fixed_sim)
        val layoutDefault = findViewById<LinearLayout?>(R.id.layout_default_sim)
        layoutFixed?.visibility = if (checkedId == R.id.rb_fixed_sim) View.VISIBLE else View.GONE
        layoutDefault?.visibility = if (checkedId == R.id.rb_smart) View.GONE else View.VISIBLE
    }

    // ──── 拨打模式 ───────────────────────────────────────────────

    private fun setupDialMode() {
        val rgMode = findViewById<RadioGroup>(R.id.rg_dial_mode)
        val layoutPreview = findViewById<LinearLayout>(R.id.layout_preview_countdown)
        val etCountdown = findViewById<EditText>(R.id.et_preview_countdown)

        // An unknown stored mode falls back to manual, the same default save uses.
        when (prefs.dialMode) {
            "auto" -> rgMode.check(R.id.rb_mode_auto)
            "preview" -> rgMode.check(R.id.rb_mode_preview)
            else -> rgMode.check(R.id.rb_mode_manual)
        }

        // The initial visibility comes from the stored value, and later changes come from the
        // listener below.
        layoutPreview.visibility = if (prefs.dialMode == "preview") View.VISIBLE else View.GONE
        // Shown exactly as stored; the 3..30 range is enforced only on save.
        etCountdown.setText(prefs.previewCountdown.toString())

        rgMode.setOnCheckedChangeListener { _, checkedId ->
            layoutPreview.visibility = if (checkedId == R.id.rb_mode_preview) View.VISIBLE else View.GONE
        }
    }

    // ──── 通话后设置 ──────────────────────────────────────────────

    private fun setupPostCallSettings() {
        // Nullable lookup because the layout may not contain the switch; save then stores true.
        val swReport = findViewById<Switch?>(R.id.sw_show_report)
        swReport?.isChecked = prefs.showReportAfterCall
    }

    // ──── 拨号参数 ────────────────────────────────────────────────

    private fun setupDialParams() {
        // Shown unvalidated; save clamps interval to 5..120 and the daily maximum to 10..999.
        findViewById<EditText>(R.id.et_interval).setText(prefs.dialInterval.toString())
        findViewById<EditText>(R.id.et_max_calls).setText(prefs.maxCallsPerDay.toString())
    }

    // ──── 时间选择器 ──────────────────────────────────────────────

    private fun setupTimePickers() {
        val tvStart = findViewById<TextView>(R.id.tv_time_start)
        val tvEnd = findViewById<TextView>(R.id.tv_time_end)
        // The labels also hold the picked times, because save reads them from these TextViews
        // rather than from prefs.
        tvStart.text = prefs.callTimeStart
        tvEnd.text = prefs.callTimeEnd
        // The picker opens at the stored pref value, not the label's current text, so an unsaved
        // pick is not its starting point.
        tvStart.setOnClickListener { showTimePicker(tvStart, prefs.callTimeStart) }
        tvEnd.setOnClickListener { showTimePicker(tvEnd, prefs.callTimeEnd) }
    }

    private fun showTimePicker(target: TextView, current: String) {
        // Parses "HH:mm", e.g. "08:30" gives 8 and 30; a missing or non-numeric part falls back to
        // 9 or 0.
        val parts = current.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 9
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // Uses 24-hour mode and writes zero-padded text, e.g. 9 and 5 give "09:05", which keeps
        // save's string comparison in time order.
        TimePickerDialog(this, { _, hour, minute ->
            target.text = String.format("%02d:%02d", hour, minute)
        }, h, m, true).show()
    }

    // ──── SIM卡号码（自动识别 + 手动填写）────────────────────────

    private fun setupSimPhones() {
        val container = findViewById<LinearLayout>(R.id.ll_sim_phones_container)
        // Clearing first means a repeated call rebuilds the rows instead of appending duplicates.
        simPhoneEdits.clear()
        container.removeAllViews()

        // With no SIM detected, one placeholder entry is rendered so a number row still appears.
        val list = if (simInfoList.isEmpty()) listOf(SimCardInfo(0, -1, null, "", "")) else simInfoList

        list.forEachIndexed { i, simInfo ->
            // 分隔线（第二张卡之后）
            if (i > 0) {
                val divider = View(this).apply {
                    setBackgroundColor(0xFFF0F0F0.toInt())
                    // The divider is one pixel tall, and its margins convert dp to px by density,
                    // e.g. 12dp at density 3 is 36px.
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                    ).apply { setMargins(0, (12 * resources.displayMetrics.density).toInt(),
                        0, (12 * resources.displayMetrics.density).toInt()) }
                }
                container.addView(divider)
            }

            // 整行容器
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // 第一行：SIM标签 + 输入框
            val hRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // SIM标签
            val labelLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the label take all space left beside the fixed
                // 160dp input.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvSim = TextView(this).apply {
                // Numbered from slotIndex + 1, not from the list position.
                text = "SIM ${simInfo.slotIndex + 1}"
                textSize = 16f
                setTextColor(0xFF333333.toInt())
            }
            labelLayout.addView(tvSim)

            // 运营商标签（如果有）
            if (simInfo.carrierName.isNotEmpty()) {
                val tvCarrier = TextView(this).apply {
                    text = simInfo.carrierName
                    textSize = 12f
                    setTextColor(0xFFF57C00.toInt())
                    setPadding(0, (2 * resources.displayMetrics.density).toInt(), 0, 0)
                }
                labelLayout.addView(tvCarrier)
            }
            hRow.addView(labelLayout)

            // 输入框
            val et = EditText(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (160 * resources.displayMetrics.density).toInt(),
                    (40 * resources.displayMetrics.density).toInt()
                )
                inputType = android.text.InputType.TYPE_CLASS_PHONE
                gravity = android.view.Gravity.CENTER
                background = getDrawable(R.drawable.bg_input)
                textSize = 14f

                // 填入已保存 → 自动识别 → 空
                val saved = prefs.getSimPhone(simInfo.slotIndex)
                val autoPhone = simInfo.autoPhone
                val displayPhone = when {
                    saved.isNotEmpty() -> saved
                    autoPhone.isNotEmpty() -> autoPhone   // 自动识别的号码降级填入
                    else -> ""
                }
                setText(displayPhone)
                hint = if (displayPhone.isEmpty()) "请输入号码" else "输入号码"
            }
            hRow.addView(et)
            // If two entries share a slotIndex, the later EditText replaces the earlier one and
            // only its text is saved.
            simPhoneEdits[simInfo.slotIndex] = et

            row.addView(hRow)

            // 提示文字
            if (simInfo.autoPhone.isNotEmpty() && prefs.getSimPhone(simInfo.slotIndex).isEmpty()) {
                val tvHint = TextView(this).apply {
                    text = "已自动识别号码，可直接使用或手动修改"
                    textSize = 11f
                    setTextColor(0xFF52C41A.toInt())
                    setPadding(0, (4 * resources.displayMetrics.density).toInt(), 0, 0)
                }
                row.addView(tvHint)
            } else if (simInfo.autoPhone.isEmpty()) {
                val tvHint = TextView(this).apply {
                    text = "运营商未开放号码查询，请手动填写"
                    textSize = 11f
                    setTextColor(0xFF999999.toInt())
                    setPadding(0, (4 * resources.displayMetrics.density).toInt(), 0, 0)
                }
                row.addView(tvHint)
            }

            container.addView(row)
        }
    }

    // ──── 通话通道 ────────────────────────────────────────────────

    private fun setupCallChannel() {
        val rgChannel = findViewById<RadioGroup>(R.id.rg_call_channel)
        if (prefs.callChannel == "sip") {
            rgChannel.check(R.id.rb_channel_sip)
        } else {
            rgChannel.check(R.id.rb_channel_sim)
        }
    }

    // ──── 保存 ────────────────────────────────────────────────────

    private fun setupSaveButton() {
        // Validation comes before any write, so a rejected time range leaves every pref unchanged
        // and the screen open.
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            val intervalStr = findViewById<EditText>(R.id.et_interval).text.toString()
            val maxCallsStr = findViewById<EditText>(R.id.et_max_calls).text.toString()
            val start = findViewById<TextView>(R.id.tv_time_start).text.toString()
            val end = findViewById<TextView>(R.id.tv_time_end).text.toString()
            // Empty or non-numeric input falls back before clamping below, e.g. "" gives 15 and
            // "3" becomes 5.
            val interval = intervalStr.toIntOrNull() ?: 15
            val maxCalls = maxCallsStr.toIntOrNull() ?: 200

            // Compares strings lexically, which matches time order for zero-padded HH:mm text,
            // e.g. "09:00" < "18:00"; equal times are rejected too.
            if (end <= start) {
                Toast.makeText(this, "结束时间必须晚于开始时间，例如 09:00~18:00", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // SIM卡策略
            val rgStrategy = findViewById<RadioGroup>(R.id.rg_sim_strategy)
            val strategy = when (rgStrategy.checkedRadioButtonId) {
                R.id.rb_fixed_sim -> {
                    // Stores the spinner position, e.g. position 1 gives "fixed_1", which
                    // setupSimStrategy reads back as a position.
                    val fixedSlot = findViewById<Spinner?>(R.id.spinner_fixed_sim)?.selectedItemPosition ?: 0
                    "fixed_$fixedSlot"
                }
                R.id.rb_round_robin -> "round_robin"
                else -> "smart"
            }
            prefs.simStrategy = strategy
            // Stored as a spinner position, which is how setupSimStrategy restores it.
            prefs.defaultSimSlot = findViewById<Spinner>(R.id.spinner_default_sim).selectedItemPosition

            // 拨打模式
            val rgMode = findViewById<RadioGroup>(R.id.rg_dial_mode)
            val dialMode = when (rgMode.checkedRadioButtonId) {
                R.id.rb_mode_auto -> "auto"
                R.id.rb_mode_preview -> "preview"
                else -> "manual"
            }
            prefs.dialMode = dialMode

            // 预览倒计时
            val countdownStr = findViewById<EditText>(R.id.et_preview_countdown).text.toString()
            // For example, "50" is stored as 30, "" becomes 5, and "1" becomes 3.
            prefs.previewCountdown = (countdownStr.toIntOrNull() ?: 5).coerceIn(3, 30)

            // 通话通道
            val rgChannel = findViewById<RadioGroup>(R.id.rg_call_channel)
            prefs.callChannel = if (rgChannel.checkedRadioButtonId == R.id.rb_channel_sip) "sip" else "sim"

            // 拨号参数
            prefs.dialInterval = interval.coerceIn(5, 120)
            // For example, 5000 is stored as 999 and 0 as 10.
            prefs.maxCallsPerDay = maxCalls.coerceIn(10, 999)
            prefs.callTimeStart = start
            prefs.callTimeEnd = end

            // 通话后设置
            prefs.showReportAfterCall = findViewById<Switch?>(R.id.sw_show_report)?.isChecked ?: true

            // SIM卡号码
            simPhoneEdits.forEach { (slotIndex, et) ->
                prefs.setSimPhone(slotIndex, et.text.toString().trim())
            }

            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
            // Closes only after every pref has been written.
            finish()
        }
    }
}
