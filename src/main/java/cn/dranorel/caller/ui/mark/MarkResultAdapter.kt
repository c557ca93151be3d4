/*
 * Shows one row per MarkItem and tracks which cancelable rows the user has picked for
 * cancellation. When isPaid is false, every row uses the locked layout, which shows only the logo
 * letter, the name and a mark status line. When isPaid is true, every row uses the full layout,
 * with mark text, cancel price and a checkbox. Selection lives in selectedIds, keyed by
 * platform_id, and changes through submitList, selectAll, clearAll and row taps, each of which
 * then calls onSelectionChanged. Row views are recycled, so each bind resets every view property
 * it touches.
 */
package cn.dranorel.caller.ui.mark

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.MarkItem

class MarkResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only submitList replaces this list, and it is never edited per row, so every change is
     * followed by a full notifyDataSetChanged.
     */
    private val items = mutableListOf<MarkItem>()
    /**
     * getItemViewType reads this when rows are bound, so setting it directly changes nothing on
     * screen until the adapter is notified.
     */
    var isPaid: Boolean = true
    /**
     * Because selection is by id, two rows that share a platform_id are selected and returned
     * together.
     */
    val selectedIds = mutableSetOf<Int>()
    /**
     * Called after submitList, selectAll, clearAll and every toggle of a cancelable row, even when
     * the set did not actually change.
     */
    var onSelectionChanged: (() -> Unit)? = null

    fun submitList(list: List<MarkItem>, paid: Boolean) {
        isPaid = paid
        items.clear()
        items.addAll(list)
        // 仅保留新列表中仍可取消项的选中状态
        val validIds = list.filter { it.can_cancel }.map { it.platform_id }.toSet()
        // Example: with {1,2,3} selected and cancelable ids 2 and 4 in the new list, the selection
        // becomes {2}, and 4 is not added. This runs before notify, so rebound rows show the
        // pruned state.
        selectedIds.retainAll(validIds)
        notifyDataSetChanged()
        onSelectionChanged?.invoke()
    }

    /** 全选：选中当前列表中所有可取消项 */
    fun selectAll() {
        selectedIds.clear()
        // The set is cleared first, so ids from rows no longer in the list do not linger.
        items.filter { it.can_cancel }.forEach { selectedIds.add(it.platform_id) }
        notifyDataSetChanged()
        onSelectionChanged?.invoke()
    }

    /** 取消全选：清空所有选中项 */
    fun clearAll() {
        selectedIds.clear()
        notifyDataSetChanged()
        onSelectionChanged?.invoke()
    }

    /** 检查当前列表中所有可取消项是否全部被选中 */
    fun isAllSelected(): Boolean {
        val cancelable = items.filter { it.can_cancel }
        // An empty cancelable list gives false rather than the vacuous true of all(), so "all
        // selected" is never reported when there is nothing to select.
        return cancelable.isNotEmpty() && cancelable.all { it.platform_id in selectedIds }
    }

    /** 返回当前选中的 MarkItem 列表 */
    fun getSelectedItems(): List<MarkItem> {
        // This filters the current rows instead of mapping selectedIds, so the result keeps list
        // order and contains only rows that are still present and cancelable.
        return items.filter { it.can_cancel && it.platform_id in selectedIds }
    }

    /**
     * This does not notify the adapter, because FullViewHolder flips its own checkbox just before
     * calling it.
     */
    private fun toggle(item: MarkItem) {
        if (!item.can_cancel) return
        if (item.platform_id in selectedIds) {
            selectedIds.remove(item.platform_id)
        } else {
            selectedIds.add(item.platform_id)
        }
        onSelectionChanged?.invoke()
    }

    /**
     * The position is ignored, so the type depends only on isPaid.
     */
    override fun getItemViewType(position: Int): Int {
        // 未支付：折叠格式
        if (!isPaid) return TYPE_LOCKED
        // 所有已支付项用同一格式展示
        return TYPE_FULL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than TYPE_FULL falls through to the locked layout.
        return if (viewType == TYPE_FULL) {
            FullViewHolder(inflater.inflate(R.layout.item_mark_platform, parent, false))
        } else {
            LockedViewHolder(inflater.inflate(R.layout.item_mark_locked, parent, false))
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The selected flag is read from selectedIds on every bind, and the lambda captures this
        // position's item, so a recycled holder always toggles the row it currently shows.
        when (holder) {
            is FullViewHolder -> holder.bind(item, item.platform_id in selectedIds) { toggle(item) }
            is LockedViewHolder -> holder.bind(item)
        }
    }

    // ========== Full ViewHolder ==========

    class FullViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val chkCancel: CheckBox = itemView.findViewById(R.id.chk_cancel)
        private val tvLogoLetter: TextView = itemView.findViewById(R.id.tv_logo_letter)
        private val tvPlatformName: TextView = itemView.findViewById(R.id.tv_platform_name)
        private val tvQuerying: TextView = itemView.findViewById(R.id.tv_querying)
        private val tvMarkTag: TextView = itemView.findViewById(R.id.tv_mark_tag)
        private val tvCancelPrice: TextView = itemView.findViewById(R.id.tv_cancel_price)

        /**
         * The index comes from platform_id, so a platform keeps the same logo color across binds
         * and lists.
         */
        private val logoColors = arrayOf(
            "#f97316", "#3b82f6", "#10b981", "#8b5cf6",
            "#ec4899", "#14b8a6", "#f59e0b", "#6366f1",
        )

        fun bind(item: MarkItem, selected: Boolean, onToggle: () -> Unit) {
            val platformName = item.platform_name ?: "未知"
            // A null name becomes the fallback text, and an empty name shows "?" as the logo
            // letter.
            tvLogoLetter.text = if (platformName.isNotEmpty()) platformName.first().toString() else "?"
            // Kotlin % keeps the dividend's sign: id 10 gives 10 % 8 = 2, while id -3 gives -3,
            // which is clamped to index 0.
            val colorIdx = (item.platform_id % logoColors.size).coerceAtLeast(0)
            val logoColor = logoColors[colorIdx]
            itemView.findViewById<View>(R.id.view_logo_bg)
                .background.setTint(Color.parseColor(logoColor))

            tvPlatformName.text = platformName

            // 查询中状态（query_state 为 2 时隐藏）
            tvQuerying.visibility = if (item.query_state == 2) View.GONE else View.VISIBLE

            // 标记标签：有标记 → 橙色标签显示标记内容；无标记 → 绿色 "未发现标记"
            if (item.has_mark) {
                // A null or empty mark falls back to the default label.
                val markText = item.mark?.takeIf { it.isNotEmpty() } ?: "有标记"
                tvMarkTag.text = markText
                tvMarkTag.setTextColor(Color.parseColor("#f97316"))
                tvMarkTag.setBackgroundResource(R.drawable.bg_mark_tag_orange)
                itemView.setBackgroundResource(R.drawable.bg_mark_card_marked)
            } else {
                tvMarkTag.text = "未发现标记"
                tvMarkTag.setTextColor(Color.parseColor("#16a34a"))
                // Resource 0 clears any tag background left by a marked row this holder showed
                // before.
                tvMarkTag.setBackgroundResource(0)
                itemView.setBackgroundResource(R.drawable.bg_mark_card_normal)
            }

            // 底部：支持取消 vs 不支持取消
            if (item.can_cancel) {
                // 支持取消：按服务器返回 cancel_price 显示
                val priceStr = if (item.cancel_price > 0.0) "¥${"%.0f".format(item.cancel_price)}" else ""
                // The price is rounded half-up to whole units, so 12.0 shows ¥12 and 9.5 shows
                // ¥10. A price of 0 or below drops the suffix.
                tvCancelPrice.text = if (priceStr.isNotEmpty()) "可申请取消  $priceStr" else "可申请取消"
                tvCancelPrice.visibility = View.VISIBLE
                chkCancel.visibility = View.VISIBLE
                // 先清除监听器，防止 setChecked 触发旧回调
                chkCancel.setOnCheckedChangeListener(null)
                chkCancel.isChecked = selected
                chkCancel.isEnabled = true
                chkCancel.alpha = 1.0f
                chkCancel.buttonTintList = android.content.res.ColorStateList.valueOf(
                    Color.parseColor("#f97316"),
                )
                // 点击整项切换选中状态
                itemView.setOnClickListener {
                    // The checkbox is flipped first so the row shows the new state without a
                    // rebind, and then onToggle updates selectedIds from the same bound state.
                    chkCancel.isChecked = !chkCancel.isChecked
                    onToggle()
                }
            } else {
                // 不可取消：隐藏价格，显示禁用 checkbox
                tvCancelPrice.visibility = View.GONE
                // 先清除旧监听器再设状态，防止重绑定时意外触发
                chkCancel.setOnCheckedChangeListener(null)
                chkCancel.isChecked = false
                chkCancel.isEnabled = false
                chkCancel.alpha = 1.0f
                chkCancel.buttonTintList = android.content.res.ColorStateList.valueOf(
                    Color.parseColor("#d1d5db"),
                )
                chkCancel.visibility = View.VISIBLE
                // 取消 item 点击，防止点击触发 toggle
                itemView.setOnClickListener(null)
                // setOnClickListener(null) leaves the view clickable, so this is set explicitly.
                // The cancelable branch's setOnClickListener makes it clickable again when the
                // holder is rebound.
                itemView.isClickable = false
            }
        }
    }

    // ========== Locked ViewHolder (item_mark_locked.xml) ==========

    class LockedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvLogoLetter: TextView = itemView.findViewById(R.id.tv_logo_letter)
        private val tvPlatformName: TextView = itemView.findViewById(R.id.tv_platform_name)
        private val tvLockStatus: TextView = itemView.findViewById(R.id.tv_lock_status)

        private val logoColors = arrayOf(
            "#f97316", "#3b82f6", "#10b981", "#8b5cf6",
            "#ec4899", "#14b8a6", "#f59e0b", "#6366f1",
        )

        /**
         * Uses the same logo letter and color rule as FullViewHolder.bind. No selection or click
         * handling is bound here.
         */
        fun bind(item: MarkItem) {
            val platformName = item.platform_name ?: "未知"
            tvLogoLetter.text = if (platformName.isNotEmpty()) platformName.first().toString() else "?"
            val colorIdx = (item.platform_id % logoColors.size).coerceAtLeast(0)
            val logoColor = logoColors[colorIdx]
            itemView.findViewById<View>(R.id.view_logo_bg)
                .background.setTint(Color.parseColor(logoColor))

            tvPlatformName.text = platformName

            // Only has_mark is shown here; the mark text itself stays hidden.
            if (item.has_mark) {
                tvLockStatus.text = "🔒 已标记，付费查看"
                tvLockStatus.setTextColor(Color.parseColor("#f97316"))
            } else {
                tvLockStatus.text = "未发现标记"
                tvLockStatus.setTextColor(Color.parseColor("#9ca3af"))
            }
        }
    }
    companion object {
        private const val TYPE_FULL = 0
        private const val TYPE_LOCKED = 1
    }
}
