/*
 * Binds a list of client records to rows inflated from item_number, showing the phone number, an
 * optional name, an optional intention level, an optional follow-up date and a status label that
 * is the same on every row. The dial button and a tap on the whole row both pass the row's item to
 * the onDial callback, and the detail button is always hidden. Rows are looked up by position in
 * items, and the row count is items.size.
 */
package cn.dranorel.caller.ui.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.ClientItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 客户列表适配器 */
class ClientListAdapter(
    private val items: List<ClientItem>,
    private val onDial: (ClientItem) -> Unit
) : RecyclerView.Adapter<ClientListAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPhone: TextView = itemView.findViewById(R.id.tvPhone)
        val tvCustomerName: TextView = itemView.findViewById(R.id.tvCustomerName)
        val tvIntention: TextView = itemView.findViewById(R.id.tvIntention)
        val tvArea: TextView = itemView.findViewById(R.id.tvArea)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val viewStatusBar: View = itemView.findViewById(R.id.viewStatusBar)
        val btnDial: View = itemView.findViewById(R.id.btnDial)
        val btnDetail: View = itemView.findViewById(R.id.btnDetail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_number, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvPhone.text = item.phone
        // 客户姓名
        holder.tvCustomerName.text = item.name
        // Visibility is set on both branches because RecyclerView reuses holders, so a row with an
        // empty name must hide a view that an earlier item made visible.
        holder.tvCustomerName.visibility = if (item.name.isNotEmpty()) View.VISIBLE else View.GONE
        // 意向等级
        if (item.intention.isNotEmpty()) {
            holder.tvIntention.text = item.intention
            holder.tvIntention.visibility = View.VISIBLE
        } else {
            // This must be set explicitly; otherwise a recycled holder would keep showing the
            // previous item's intention text.
            holder.tvIntention.visibility = View.GONE
        }
        // 回访时间（秒级时间戳）
        if (item.next_follow_time > 0) {
            // Outside the MM and dd fields, the pattern prints its characters as literal text
            // after the date. A new formatter is created on every bind.
            val sdf = SimpleDateFormat("MM-dd回访", Locale.getDefault())
            // The stored time is in seconds and Date takes milliseconds, so 1700000000 becomes
            // 1700000000000.
            holder.tvArea.text = sdf.format(Date(item.next_follow_time * 1000))
            holder.tvArea.visibility = View.VISIBLE
        } else {
            holder.tvArea.visibility = View.GONE
        }
        // 状态标签 — 统一使用主色
        holder.tvStatus.text = "客户"
        // Every row gets the primary color for both the label text and the side bar, whatever the
        // item holds.
        holder.tvStatus.setTextColor(holder.itemView.context.getColor(R.color.primary))
        holder.viewStatusBar.setBackgroundColor(holder.itemView.context.getColor(R.color.primary))

        // 拨号按钮
        holder.btnDial.setOnClickListener { onDial(item) }

        // 隐藏详情按钮
        holder.btnDetail.visibility = View.GONE

        // 点击整行也拨号
        holder.itemView.setOnClickListener { onDial(item) }
    }

    /**
     * Rows are counted from the list passed to the constructor.
     */
    override fun getItemCount() = items.size
}
