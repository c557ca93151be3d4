/*
 * Shows the user's call tasks as RecyclerView rows, each with its status, dialing window, progress
 * and connection counts. Submitted lists are diffed by id and equals. onBindViewHolder passes each
 * item to ViewHolder.bind, which derives percentages from the item's counters and sends taps to
 * the required onItemClick callback.
 */
package cn.dranorel.caller.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.TaskItem
import cn.dranorel.caller.databinding.ItemTaskBinding

class TaskListAdapter(
    private val onItemClick: (TaskItem) -> Unit
) : ListAdapter<TaskItem, TaskListAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<TaskItem>() {
            override fun areItemsTheSame(oldItem: TaskItem, newItem: TaskItem): Boolean = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: TaskItem, newItem: TaskItem): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemTaskBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: TaskItem) {
            binding.tvTaskName.text = item.task_name

            // Status codes 0 to 3 each map to a label and a colour. Any other code shows as
            // unknown in the hint colour.
            val (statusText, statusColor) = when (item.status) {
                0 -> "待开始" to R.color.text_hint
                1 -> "进行中" to R.color.primary
                2 -> "已暂停" to R.color.warning
                3 -> "已完成" to R.color.success
                else -> "未知" to R.color.text_hint
            }
            binding.tvStatus.text = statusText
            binding.tvStatus.setTextColor(binding.root.context.getColor(statusColor))
            binding.tvCallTime.text = "拨号时段: ${item.call_time_start} - ${item.call_time_end}"

            // This is the integer percentage of assigned numbers already called, rounded down, so
            // 7 called of 9 assigned gives 700 / 9 = 77. Zero assigned yields 0 instead of
            // dividing by zero.
            val progress = if (item.my_assigned > 0) item.my_called * 100 / item.my_assigned else 0

            // max is set on every bind, so the progress value is always read against 100.
            binding.progressBar.max = 100
            binding.progressBar.progress = progress
            binding.tvProgressText.text = "${progress}%"

            binding.tvAssigned.text = "分配: ${item.my_assigned}"
            binding.tvCalled.text = "已拨: ${item.my_called}"
            binding.tvConnected.text = "接通: ${item.my_connected}"

            // This is the share of called numbers that connected, also rounded down and guarded
            // against zero, so 3 connected of 7 called shows "42%".
            val connectRate = if (item.my_called > 0) item.my_connected * 100 / item.my_called else 0
            binding.tvConnectRate.text = "接通率: ${connectRate}%"

            binding.root.setOnClickListener { onItemClick(item) }
        }
    }
}
