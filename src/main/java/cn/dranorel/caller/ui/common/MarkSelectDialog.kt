/*
 * Shows a bottom-anchored dialog for choosing one mark type for a phone number, using checkable
 * chips in spam, service and enterprise groups, plus a custom group when allowCustom is true.
 * Chips are built in onCreate from the MarkType lists. Checking a chip stores its id in selectedId
 * and unchecks the chips in all four groups, so only one chip is selected across the whole dialog
 * even though the ChipGroups are separate. updateHint turns selectedId and the custom text into
 * the hint text, the hint color and the confirm button's enabled state. Confirm passes the
 * selected id and its label, or the trimmed custom text, to onConfirm. Revoke passes -1 with the
 * current mark.
 */
package cn.dranorel.caller.ui.common

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.MarkType

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * 号码标记选择弹窗 — 底部弹窗式，Chip单选
 */
class MarkSelectDialog(
    context: Context,
    private val phone: String,
    private val allowCustom: Boolean = true,
    private val currentMark: String? = null,
    private val onConfirm: (markType: Int, displayName: String) -> Unit
) : Dialog(context, R.style.BottomSheetDialogTheme) {

    /**
     * 0 means no chip is selected; the confirm handler ignores any value of 0 or below.
     */
    private var selectedId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The view is inflated with no parent, so its root layout params are dropped; the window
        // size is set at the end of onCreate instead.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_mark_select, null)
        setContentView(view)

        // 电话提示
        view.findViewById<TextView>(R.id.tv_phone_hint).text = phone

        // 已选标签 + 确认按钮
        val tvSelectedHint = view.findViewById<TextView>(R.id.tv_selected_hint)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)

        // 自定义输入
        val layoutCustom = view.findViewById<TextInputLayout>(R.id.layout_custom_input)
        val etCustom = view.findViewById<TextInputEditText>(R.id.et_custom_label)
        val tvCustomLabel = view.findViewById<TextView>(R.id.tv_label_custom)

        // 当前标记区域
        val layoutCurrent = view.findViewById<LinearLayout>(R.id.layout_current_mark)
        val tvCurrentLabel = view.findViewById<TextView>(R.id.tv_current_mark_label)
        val btnRevoke = view.findViewById<TextView>(R.id.btn_revoke_mark)
        val dividerCurrent = view.findViewById<View>(R.id.divider_current_mark)

        // Chip组
        val chipSpam = view.findViewById<ChipGroup>(R.id.chip_group_spam)
        val chipService = view.findViewById<ChipGroup>(R.id.chip_group_service)
        val chipEnterprise = view.findViewById<ChipGroup>(R.id.chip_group_enterprise)
        val chipCustom = view.findViewById<ChipGroup>(R.id.chip_group_custom)

        // === 显示当前已有标记（如果有） ===
        if (!currentMark.isNullOrBlank()) {
            layoutCurrent.visibility = View.VISIBLE
            dividerCurrent.visibility = View.VISIBLE
            tvCurrentLabel.text = currentMark

            // Revoke is wired only when a non-blank current mark exists. It sends -1 as the mark
            // type along with the existing label, then closes.
            btnRevoke.setOnClickListener {
                // 撤销标记: markType=-1 表示删除
                onConfirm(-1, currentMark)
                dismiss()
            }
        }

        // === 根据 allowCustom 决定是否显示自定义区域 ===
        if (allowCustom) {
            // When allowCustom is false, these views keep the visibility the layout gives them,
            // and no custom chip is built below.
            tvCustomLabel.visibility = View.VISIBLE
            chipCustom.visibility = View.VISIBLE
        }

        // === 构建Chip ===
        val allChipGroups = listOf(chipSpam, chipService, chipEnterprise, chipCustom)

        // 骚扰标签
        MarkType.spamTypes().forEach { mt ->
            buildChip(etCustom, tvSelectedHint, btnConfirm, layoutCustom, allChipGroups, mt, chipSpam)
        }
        // 服务标签
        MarkType.serviceTypes().forEach { mt ->
            buildChip(etCustom, tvSelectedHint, btnConfirm, layoutCustom, allChipGroups, mt, chipService)
        }
        // 企业标签
        MarkType.enterpriseTypes().forEach { mt ->
            buildChip(etCustom, tvSelectedHint, btnConfirm, layoutCustom, allChipGroups, mt, chipEnterprise)
        }
        // 自定义
        if (allowCustom) {
            // Because the custom chip exists only here, selectedId can equal MarkType.CUSTOM.id
            // only when custom marks are allowed.
            buildChip(etCustom, tvSelectedHint, btnConfirm, layoutCustom, allChipGroups, MarkType.CUSTOM, chipCustom)
        }

        // === 自定义输入实时监听 ===
        etCustom.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Typing only refreshes the hint while the custom chip is selected, so text left
                // in the box does not change the hint for other chips.
                if (selectedId == MarkType.CUSTOM.id) {
                    updateHint(etCustom, tvSelectedHint, btnConfirm)
                }
            }
        })

        // === 确认按钮 ===
        btnConfirm.setOnClickListener {
            if (selectedId <= 0) return@setOnClickListener

            // For a custom mark, the typed text is the name; for the others, the name comes from
            // the MarkType label, or is empty if fromId finds nothing.
            val markName = if (selectedId == MarkType.CUSTOM.id) {
                etCustom.text?.toString()?.trim() ?: ""
            } else {
                MarkType.fromId(selectedId)?.label ?: ""
            }

            // A custom selection with blank input, such as "   ", trims to empty, so confirm does
            // nothing and the dialog stays open.
            if (selectedId == MarkType.CUSTOM.id && markName.isEmpty()) return@setOnClickListener

            onConfirm(selectedId, markName)
            dismiss()
        }

        // === 取消按钮 ===
        btnCancel.setOnClickListener { dismiss() }

        // === 底部弹窗位置 ===
        window?.let { w ->
            val screenHeight = w.context.resources.displayMetrics.heightPixels
            // The status bar height is raised to at least 48 px. On a 2400 px screen with a 96 px
            // status bar, the dialog is 2304 px tall; with a 24 px status bar, it is 2352 px.
            val statusBarHeight = w.context.resources.getDimensionPixelSize(
                w.context.resources.getIdentifier("status_bar_height", "dimen", "android")
            ).coerceAtLeast(48)
            w.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                screenHeight - statusBarHeight
            )
            // Bottom gravity plus the reduced height leaves the status bar strip uncovered at the
            // top.
            w.setGravity(Gravity.BOTTOM)
            w.attributes?.windowAnimations = R.style.BottomSlideAnim
        }
    }

    /**
     * Visits every chip in every group, including the one that was just checked, and clears all of
     * them except that chip. Each cleared chip fires its own listener.
     */
    private fun uncheckOthers(allGroups: List<ChipGroup>, exceptChip: Chip) {
        allGroups.forEach { group ->
            for (i in 0 until group.childCount) {
                (group.getChildAt(i) as? Chip)?.let { chip ->
                    if (chip != exceptChip) chip.isChecked = false
                }
            }
        }
    }

    /**
     * The custom case keeps the hint grey and enables confirm only for non-blank text. Other types
     * show their emoji and label, red when risk is 2 or more and green otherwise, and always
     * enable confirm. An id unknown to fromId leaves the views unchanged.
     */
    private fun updateHint(etCustom: TextInputEditText, tv: TextView, btn: Button) {
        if (selectedId == MarkType.CUSTOM.id) {
            val text = etCustom.text?.toString()?.trim() ?: ""
            tv.text = if (text.isNotEmpty()) "已选择：✏️ $text" else "请输入自定义标记名称"
            tv.setTextColor(Color.parseColor("#9E9E9E"))
            btn.isEnabled = text.isNotEmpty()
        } else {
            val mt = MarkType.fromId(selectedId)
            if (mt != null) {
                tv.text = "已选择：${mt.emoji} ${mt.label}"
                tv.setTextColor(Color.parseColor(if (mt.risk >= 2) "#E53935" else "#4CAF50"))
                btn.isEnabled = true
            }
        }
    }

    /**
     * Builds one chip for a mark type, styles it by risk and category, wires its check listener to
     * the shared selection state and the given hint views, and appends it to the given group.
     */
    private fun buildChip(
        etCustom: TextInputEditText, tv: TextView, btn: Button,
        layoutCustom: TextInputLayout, allGroups: List<ChipGroup>,
        mt: MarkType, container: ChipGroup
    ) {
        val chip = Chip(context).apply {
            text = "${mt.emoji} ${mt.label}"
            isCheckable = true
            setChipBackgroundColor(null)
            // The checks run in order, so risk wins over category. A type with risk 0 and category
            // 3 is blue, while one with risk 1 and category 3 is dark grey.
            setTextColor(
                if (mt == MarkType.CUSTOM) Color.parseColor("#757575")
                else if (mt.risk == 3) Color.parseColor("#E53935")
                else if (mt.risk == 2) Color.parseColor("#F57C00")
                else if (mt.risk == 1) Color.parseColor("#757575")
                else if (mt.category == 3) Color.parseColor("#1976D2")
                else Color.parseColor("#9E9E9E")
            )
            chipStrokeWidth = 1.5f
            // The outline has no risk 1 case, so a risk 1 type gets the category 3 blue outline or
            // the default grey.
            setChipStrokeColor(
                ColorStateList.valueOf(
                    if (mt == MarkType.CUSTOM) Color.parseColor("#E0E0E0")
                    else if (mt.risk == 3) Color.parseColor("#FFCDD2")
                    else if (mt.risk == 2) Color.parseColor("#FFE0B2")
                    else if (mt.category == 3) Color.parseColor("#BBDEFB")
                    else Color.parseColor("#E0E0E0")
                )
            )

            setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    // selectedId is set before the other chips are cleared, so their listeners see
                    // a different id, skip the reset branch and do not wipe the new selection.
                    selectedId = mt.id
                    uncheckOthers(allGroups, this)
                    layoutCustom.visibility = if (mt == MarkType.CUSTOM) View.VISIBLE else View.GONE
                    updateHint(etCustom, tv, btn)
                    if (mt == MarkType.CUSTOM) etCustom.requestFocus()
                } else if (selectedId == mt.id) {
                    selectedId = 0
                    layoutCustom.visibility = View.GONE
                    tv.text = "请选择一个标记类型"
                    tv.setTextColor(Color.parseColor("#9E9E9E"))
                    btn.isEnabled = false
                }
            }
        }
        // Chips are appended in the order the MarkType lists return them.
        container.addView(chip)
    }
}
