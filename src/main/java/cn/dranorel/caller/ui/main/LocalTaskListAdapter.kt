/*
 * Binds locally stored tasks to rows of the item_task layout, showing name, creation time, status
 * label, percent progress and call counts. ListAdapter diffs submitted lists with DIFF, matching
 * rows by id. onCreateViewHolder inflates a row and the ViewHolder looks up its views once.
 * onBindViewHolder then fills them from the task and forwards row taps to onItemClick.
 */
package cn.dranorel.caller.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.LocalTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LocalTaskListAdapter(
    private val onItemClick: (LocalTask) -> Unit
) : ListAdapter<LocalTask, LocalTaskListAdapter.ViewHolder>(DIFF) {

    companion object {
        /**
         * Public, so other code can reuse the same id-then-equality diffing rules for LocalTask
         * lists.
         */
        val DIFF = object : DiffUtil.ItemCallback<LocalTask>() {
            override fun areItemsTheSame(oldItem: LocalTask, newItem: LocalTask): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: LocalTask, newItem: LocalTask): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * Caches each row's views at creation so binding doesn't repeat findViewById lookups when rows
     * are recycled.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_task_name)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
        val tvCallTime: TextView = view.findViewById(R.id.tv_call_time)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
        val tvProgressText: TextView = view.findViewById(R.id.tv_progress_text)
        val tvAssigned: TextView = view.findViewById(R.id.tv_assigned)
        val tvCalled: TextView = view.findViewById(R.id.tv_called)
        val tvConnected: TextView = view.findViewById(R.id.tv_connected)
        val tvRate: TextView = view.findViewById(R.id.tv_connect_rate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_task, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = getItem(position)

        // The "[本地]" prefix marks the row as a locally stored task.
        holder.tvName.text = "[本地] ${task.taskName}"
        // createdAt is read as epoch milliseconds and shown as month-day hour:minute followed by a
        // creation label; a new formatter is built on each bind.
        holder.tvCallTime.text = SimpleDateFormat("MM-dd HH:mm 创建", Locale.CHINA)
            .format(Date(task.createdAt))

        // Status codes 0 to 3 map to labels; any other code falls through to "未知" below.
        val statusMap = mapOf(
            0 to "待开始",
            1 to "进行中",
            2 to "暂停",
            3 to "已完成"
        )
        holder.tvStatus.text = statusMap[task.status] ?: "未知"

        // Integer division truncates: 7 called of 9 total gives 700 / 9 = 77. A zero total yields
        // 0 instead of dividing by zero.
        val percent = if (task.totalCount > 0) {
            task.calledCount * 100 / task.totalCount
        } else 0

        holder.progressBar.progress = percent
        holder.tvProgressText.text = "${percent}%"

        holder.tvAssigned.text = "总数: ${task.totalCount}"
        holder.tvCalled.text = "已拨: ${task.calledCount}"
        holder.tvConnected.text = "接通: ${task.connectedCount}"
        // The rate is rounded to a whole percent, e.g. 2 connected of 3 called gives 66.67, shown
        // as "67%"; with nothing called it shows "-".
        val rate = if (task.calledCount > 0) {
            "%.0f%%".format(task.connectedCount * 100.0 / task.calledCount)
        } else "-"
        holder.tvRate.text = "接通率: $rate"

        // Rebound on every bind so a recycled row reports the task it currently shows.
        holder.itemView.setOnClickListener { onItemClick(task) }
    }
}
