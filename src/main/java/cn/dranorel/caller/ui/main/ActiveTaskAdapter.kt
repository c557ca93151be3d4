/*
 * Binds a list of active tasks to rows showing each task's name, a progress bar and a
 * "called/assigned" count. ListAdapter diffs new lists against the current one with the callback
 * below, and each bound row forwards taps to the optional click handler.
 */
package cn.dranorel.caller.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.data.model.ActiveTask
import cn.dranorel.caller.databinding.ItemActiveTaskBinding

class ActiveTaskAdapter(
    private val onItemClick: ((ActiveTask) -> Unit)? = null
) : ListAdapter<ActiveTask, ActiveTaskAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ActiveTask>() {
            // Rows are matched by id, so a task whose fields change keeps its row and is re-bound
            // rather than removed and re-inserted.
            override fun areItemsTheSame(old: ActiveTask, new: ActiveTask) = old.id == new.id
            // Content equality uses the task's equals, so any field difference triggers a re-bind.
            override fun areContentsTheSame(old: ActiveTask, new: ActiveTask) = old == new
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemActiveTaskBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemActiveTaskBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ActiveTask) {
            binding.tvTaskName.text = item.task_name
            // Keeps the bar's max at least 1: with assigned = 0 the bar gets max 1 and progress 0,
            // while the text still reads "0/0".
            binding.progressBar.max = if (item.assigned > 0) item.assigned else 1
            binding.progressBar.progress = item.called
            binding.tvProgress.text = "${item.called}/${item.assigned}"

            // The listener is replaced on every bind, so it captures the item bound last; with no
            // handler given, taps do nothing.
            itemView.setOnClickListener { onItemClick?.invoke(item) }
        }
    }
}
