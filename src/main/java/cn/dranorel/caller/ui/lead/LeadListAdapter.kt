/*
 * Binds a fixed list of customer leads into item_number rows, showing the phone, the optional name
 * and intention, and a call count. Taps on the dial button or anywhere on the row both go to the
 * onDial callback. Every row gets the same status text in the info colour, and the detail button
 * is always hidden. The list is read by index and the adapter makes no notify calls, so it does
 * not tell RecyclerView when the list changes.
 */
package cn.dranorel.caller.ui.lead

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CustomerLeadItem

class LeadListAdapter(
    private val items: List<CustomerLeadItem>,
    private val onDial: (CustomerLeadItem) -> Unit
) : RecyclerView.Adapter<LeadListAdapter.ViewHolder>() {
    
    /**
     * Looks up each child view once per inflated row, so rebinding reuses these references instead
     * of searching the view tree again.
     */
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
        holder.tvCustomerName.text = item.name
        // Visibility is set in both branches on every bind because a recycled holder keeps
        // whatever state the previous item left on it.
        holder.tvCustomerName.visibility = if (item.name.isNotEmpty()) View.VISIBLE else View.GONE
        
        if (item.intention.isNotEmpty()) {
            holder.tvIntention.text = item.intention
            holder.tvIntention.visibility = View.VISIBLE
        } else {
            holder.tvIntention.visibility = View.GONE
        }
        
        // The area TextView is reused to show the call count. With call_count 3 the label embeds
        // 3, and at 0 or below the view is hidden.
        if (item.call_count > 0) {
            holder.tvArea.text = "已拨${item.call_count}次"
            holder.tvArea.visibility = View.VISIBLE
        } else {
            holder.tvArea.visibility = View.GONE
        }
        
        holder.tvStatus.text = "线索"
        holder.tvStatus.setTextColor(holder.itemView.context.getColor(R.color.info))
        holder.viewStatusBar.setBackgroundColor(holder.itemView.context.getColor(R.color.info))
        
        // The listener is reassigned on each bind, so a recycled row dials the item it now shows
        // rather than an earlier one.
        holder.btnDial.setOnClickListener {
            onDial(item)
        }
        
        holder.btnDetail.visibility = View.GONE
        
        holder.itemView.setOnClickListener {
            onDial(item)
        }
    }
    
    override fun getItemCount(): Int = items.size
}
