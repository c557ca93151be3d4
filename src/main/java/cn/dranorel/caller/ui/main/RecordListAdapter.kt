/*
 * Binds call-history entries into RecyclerView rows. Its ListAdapter base diffs each submitted
 * list with DIFF_CALLBACK, and onBindViewHolder hands the item at each position to
 * ViewHolder.bind. bind fills the phone, customer name, time, duration and status, then attaches
 * the click callbacks. Every row shares one time formatter held in the companion. Both callbacks
 * are optional.
 */
package cn.dranorel.caller.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CallHistoryItem
import cn.dranorel.caller.databinding.ItemRecordBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordListAdapter(
    private val onItemLongClick: ((CallHistoryItem) -> Unit)? = null,
    private val onItemClick: ((CallHistoryItem) -> Unit)? = null
) : ListAdapter<CallHistoryItem, RecordListAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Rows are the same entry when ids match, and they are rebound only when equals reports a
         * change.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CallHistoryItem>() {
            override fun areItemsTheSame(oldItem: CallHistoryItem, newItem: CallHistoryItem): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: CallHistoryItem, newItem: CallHistoryItem): Boolean {
                return oldItem == newItem
            }
        }

        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemRecordBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * call_time is multiplied by 1000, so it is read as epoch seconds and turned into the
         * milliseconds Date expects. Only hours and minutes are shown. Each branch sets text and
         * colours because holders are reused, and a skipped setter would keep the previous row's
         * values.
         */
        fun bind(item: CallHistoryItem) {
            binding.tvPhone.text = item.phone

            // 客户名
            binding.tvCustomerName.text = item.customer_name.ifEmpty { "" }

            // 拨号时间
            binding.tvCallTime.text = timeFormat.format(Date(item.call_time * 1000))

            // 通话时长
            binding.tvDuration.text = formatDuration(item.duration)

            // 状态
            val context = binding.root.context
            // Only status 1 counts as connected. Any other value is shown in the danger colour,
            // labelled from fail_reason, and an unlisted or empty reason falls back to the generic
            // not-connected text.
            if (item.status == 1) {
                binding.tvStatus.text = context.getString(R.string.connected)
                binding.tvStatus.setTextColor(context.getColor(R.color.success))
                binding.ivStatusIcon.setColorFilter(context.getColor(R.color.success))
            } else {
                val statusText = when (item.fail_reason) {
                    "rejected" -> context.getString(R.string.reason_rejected)
                    "shutdown" -> context.getString(R.string.reason_shutdown)
                    "busy" -> context.getString(R.string.reason_busy)
                    "empty" -> context.getString(R.string.reason_empty)
                    "no_answer" -> context.getString(R.string.reason_no_answer)
                    else -> context.getString(R.string.not_connected)
                }
                binding.tvStatus.text = statusText
                binding.tvStatus.setTextColor(context.getColor(R.color.danger))
                binding.ivStatusIcon.setColorFilter(context.getColor(R.color.danger))
            }

            // 点击事件
            itemView.setOnClickListener {
                onItemClick?.invoke(item)
            }
            // Returns true even with no callback set, so the long press is always consumed and no
            // ordinary click follows it.
            itemView.setOnLongClickListener { onItemLongClick?.invoke(item); true }
        }

        /**
         * Zero or negative durations show as "--". Minutes are not folded into hours, so 125 gives
         * "02:05" and 3725 gives "62:05".
         */
        private fun formatDuration(seconds: Int): String {
            if (seconds <= 0) return "--"
            val min = seconds / 60
            val sec = seconds % 60
            return String.format("%02d:%02d", min, sec)
        }
    }
}
