/*
 * Shows call tasks in three tabs (cloud tasks in progress, local tasks and history) in a single
 * RecyclerView, switching between two adapters. Tab clicks, swipe to refresh, onViewCreated and
 * onResume all go through loadCurrentTab, which picks the adapter and starts a coroutine load.
 * Each load reads from the API or the local database on Dispatchers.IO. Back on the main thread it
 * drops its result if currentTab has changed, and otherwise sets the list, the empty view and the
 * refresh spinner. History merges finished cloud tasks with finished local tasks, turning local
 * ones into TaskItems with negated ids so one click handler can route both kinds.
 */
package cn.dranorel.caller.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.databinding.FragmentTaskBinding
import cn.dranorel.caller.ui.localtask.CreateLocalTaskActivity
import cn.dranorel.caller.ui.localtask.LocalTaskDetailActivity
import cn.dranorel.caller.ui.task.TaskNumberActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskFragment : Fragment() {

    /**
     * This is set in onCreateView and cleared in onDestroyView. The binding getter throws outside
     * that window, so the catch blocks check _binding before touching views.
     */
    private var _binding: FragmentTaskBinding? = null
    private val binding get() = _binding!!

    private lateinit var taskAdapter: TaskListAdapter
    private lateinit var localTaskAdapter: LocalTaskListAdapter
    /**
     * This holds one of the TAB_ constants, and switchTab also uses the value as an index into the
     * tab views. Each load copies it into a local tab so a result that arrives late can be
     * recognised as stale.
     */
    private var currentTab = TAB_CLOUD

    /**
     * These values must match the order of listOf(tabCloud, tabLocal, tabHistory) in switchTab,
     * because highlighting compares each list index with the tab value.
     */
    companion object {
        const val TAB_CLOUD = 0 // 云端进行中
        const val TAB_LOCAL = 1 // 本地任务
        const val TAB_HISTORY = 2 // 历史
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTaskBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both adapters are lateinit and loadCurrentTab assigns them, so setupRecyclerView must
        // run before loadCurrentTab.
        setupTabs()
        setupRecyclerView()
        setupSwipeRefresh()
        setupCreateButton()
        loadCurrentTab()
    }

    private fun setupTabs() {
        binding.tabCloud.setOnClickListener { switchTab(TAB_CLOUD) }
        binding.tabLocal.setOnClickListener { switchTab(TAB_LOCAL) }
        binding.tabHistory.setOnClickListener { switchTab(TAB_HISTORY) }
    }

    /**
     * For example, tab 2 turns tabHistory bold in the primary colour and makes the other two
     * normal and hint-coloured. Clicking the tab that is already selected still reloads it.
     */
    private fun switchTab(tab: Int) {
        currentTab = tab
        listOf(binding.tabCloud, binding.tabLocal, binding.tabHistory).forEachIndexed { i, tv ->
            val selected = i == tab
            tv.setTextColor(resources.getColor(if (selected) R.color.primary else R.color.text_hint, null))
            tv.setTypeface(null, if (selected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
        loadCurrentTab()
    }

    private fun setupRecyclerView() {
        // This handler serves both cloud rows and the local rows that loadHistoryTasks adds to the
        // history list.
        taskAdapter = TaskListAdapter { task ->
            // 本地任务（id为负数）→ 跳转本地任务详情
            if (task.id < 0) {
                val intent = Intent(requireContext(), LocalTaskDetailActivity::class.java)
                // A local task with id 5 appears in history with id -5, and multiplying by -1
                // restores 5. The "[本地] " prefix added in loadHistoryTasks is removed to give back
                // the stored name.
                intent.putExtra("local_task_id", task.id * -1)
                intent.putExtra("task_name", task.task_name.removePrefix("[本地] "))
                startActivity(intent)
            } else {
                val intent = Intent(requireContext(), TaskNumberActivity::class.java)
                intent.putExtra("task_id", task.id)
                intent.putExtra("task_name", task.task_name)
                intent.putExtra("task_status", task.status)
                startActivity(intent)
            }
        }
        // Rows in the local tab are database entities with their real ids, so the id is passed
        // unchanged.
        localTaskAdapter = LocalTaskListAdapter { task ->
            val intent = Intent(requireContext(), LocalTaskDetailActivity::class.java)
            intent.putExtra("local_task_id", task.id)
            intent.putExtra("task_name", task.taskName)
            startActivity(intent)
        }
        binding.rvTasks.layoutManager = LinearLayoutManager(requireContext())
        // taskAdapter is only the starting adapter; loadCurrentTab or loadHistoryTasks sets the
        // adapter for each tab.
        binding.rvTasks.adapter = taskAdapter
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        // A pull reloads whichever tab is current, and every load path of that tab turns the
        // spinner off.
        binding.swipeRefresh.setOnRefreshListener { loadCurrentTab() }
    }

    private fun setupCreateButton() {
        binding.btnCreateLocal.setOnClickListener {
            startActivity(Intent(requireContext(), CreateLocalTaskActivity::class.java))
        }
    }

    private fun loadCurrentTab() {
        when (currentTab) {
            TAB_CLOUD -> {
                binding.rvTasks.adapter = taskAdapter
                loadCloudTasks(activeOnly = true)
            }
            TAB_LOCAL -> {
                binding.rvTasks.adapter = localTaskAdapter
                loadLocalTasks(activeOnly = true)
            }
            // The history branch sets no adapter here because loadHistoryTasks assigns taskAdapter
            // itself.
            TAB_HISTORY -> loadHistoryTasks()
        }
    }

    /**
     * With activeOnly true, tasks with status 0 to 2 that are not local are kept; with false, only
     * tasks with status 3 or higher are kept. In this file it is only called with true.
     */
    private fun loadCloudTasks(activeOnly: Boolean) {
        // Launched in the view lifecycle scope, so the coroutine is cancelled in onDestroyView; the
        // cancellation lands in the catch, which then finds binding already set to null.
        val tab = currentTab
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    if (activeOnly) App.instance.apiClient.service.getTaskList()
                    else App.instance.apiClient.service.getTaskList(null)
                }
                // A tab switched to while this loaded owns the list and empty view now.
                if (currentTab != tab) return@launch
                // Every path, including the catch, stops the refresh spinner (a stale load leaves it
                // to the current tab's) so a pull to refresh never keeps spinning.
                binding.swipeRefresh.isRefreshing = false
                // When the response is not successful or has no data, the server's msg text
                // becomes the empty hint.
                if (resp.isSuccess && resp.data != null) {
                    // 本地任务标记为 source = "local"，从云端进行中列表中排除
                    val tasks = if (activeOnly) {
                        // For example, a task with status 1 and source "local" is dropped, because
                        // local tasks are listed in the local tab instead.
                        resp.data.filter { it.status in 0..2 && it.source != "local" }
                    } else {
                        resp.data.filter { it.status >= 3 }
                    }
                    if (tasks.isNotEmpty()) {
                        binding.rvTasks.visibility = View.VISIBLE
                        binding.layoutEmpty.visibility = View.GONE
                        taskAdapter.submitList(tasks)
                    } else {
                        binding.rvTasks.visibility = View.GONE
                        binding.layoutEmpty.visibility = View.VISIBLE
                        binding.tvEmptyHint.text = if (activeOnly) "暂无进行中的云端任务" else "暂无历史任务"
                    }
                } else {
                    binding.rvTasks.visibility = View.GONE
                    binding.layoutEmpty.visibility = View.VISIBLE
                    binding.tvEmptyHint.text = resp.msg
                }
            } catch (e: Exception) {
                // A tab switch cancels the load and lands here with the view already gone.
                if (_binding == null || currentTab != tab) return@launch
                binding.swipeRefresh.isRefreshing = false
                binding.rvTasks.visibility = View.GONE
                binding.layoutEmpty.visibility = View.VISIBLE
                binding.tvEmptyHint.text = getString(R.string.network_error)
            }
        }
    }

    /**
     * activeOnly chooses between the DAO's getActive and getAll; in this file only the active form
     * is used.
     */
    private fun loadLocalTasks(activeOnly: Boolean) {
        val tab = currentTab
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val tasks = withContext(Dispatchers.IO) {
                    if (activeOnly) App.instance.database.localTaskDao().getActive()
                    else App.instance.database.localTaskDao().getAll()
                }
                // This is the same stale-result check as for cloud tasks: a tab chosen while the
                // query ran owns the views now.
                if (currentTab != tab) return@launch
                binding.swipeRefresh.isRefreshing = false
                if (tasks.isNotEmpty()) {
                    binding.rvTasks.visibility = View.VISIBLE
                    binding.layoutEmpty.visibility = View.GONE
                    localTaskAdapter.submitList(tasks)
                } else {
                    binding.rvTasks.visibility = View.GONE
                    binding.layoutEmpty.visibility = View.VISIBLE
                    binding.tvEmptyHint.text = "暂无本地任务\n点击右上角「+ 新建」创建"
                }
            } catch (e: Exception) {
                // On failure only the refresh spinner stops; the list and empty view keep whatever
                // they showed before. A tab switch cancels the load and lands here with the view gone.
                if (_binding == null) return@launch
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * The adapter is set before the load starts, so the history tab shows taskAdapter's current
     * items until the merged list arrives.
     */
    private fun loadHistoryTasks() {
        binding.rvTasks.adapter = taskAdapter
        val tab = currentTab
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val allHistory = mutableListOf<cn.dranorel.caller.data.model.TaskItem>()
                // This is set only when an exception is thrown. An unsuccessful response leaves it
                // false and simply adds no cloud rows.
                var cloudFailed = false
                try {
                    val resp = withContext(Dispatchers.IO) {
                        App.instance.apiClient.service.getTaskList(null)
                    }
                    if (resp.isSuccess && resp.data != null) {
                        // 云端历史
                        allHistory.addAll(resp.data.filter { it.status >= 3 })
                    }
                } catch (e: Exception) {
                    // 云端拉取失败不影响本地历史展示
                    cloudFailed = true
                }
                // 合并本地已结束任务
                try {
                    val localAll = withContext(Dispatchers.IO) {
                        App.instance.database.localTaskDao().getAll()
                    }
                    // 本地结束的任务（status==3）转为TaskItem显示
                    val localHistory = localAll.filter { it.status == 3 }
                    // my_assigned is filled from totalCount. Progress is a whole-number
                    // percentage: 7 called out of 20 gives 700 / 20 = 35. A totalCount of 0 gives
                    // 0 instead of dividing by zero.
                    localHistory.forEach { lt ->
                        allHistory.add(cn.dranorel.caller.data.model.TaskItem(
                            id = lt.id * -1, // 负数标记本地任务
                            task_name = "[本地] ${lt.taskName}",
                            status = lt.status,
                            total_numbers = lt.totalCount,
                            my_assigned = lt.totalCount,
                            my_called = lt.calledCount,
                            my_connected = lt.connectedCount,
                            call_time_start = "", call_time_end = "", max_retry = 0,
                            source = "",
                            progress = if (lt.totalCount > 0) (lt.calledCount * 100 / lt.totalCount) else 0
                        ))
                    }
                } catch (e: Exception) {
                    // 本地读取失败也不影响云端结果
                }
                // A tab switch cancels the load; the two catches above take the cancellation, so the
                // view may be gone here.
                if (_binding == null || currentTab != tab) return@launch
                binding.swipeRefresh.isRefreshing = false
                // In the submitted list, cloud rows come first, followed by local rows in the
                // order the DAO returned them.
                if (allHistory.isNotEmpty()) {
                    binding.rvTasks.visibility = View.VISIBLE
                    binding.layoutEmpty.visibility = View.GONE
                    taskAdapter.submitList(allHistory)
                } else {
                    binding.rvTasks.visibility = View.GONE
                    binding.layoutEmpty.visibility = View.VISIBLE
                    // With nothing to show, a failed cloud load says so instead of "no history".
                    binding.tvEmptyHint.text = if (cloudFailed) getString(R.string.network_error) else "暂无历史任务"
                }
            } catch (e: Exception) {
                // The outer catch only handles exceptions thrown outside the two inner try blocks,
                // such as in the final view updates, and shows a general load-failure hint.
                binding.swipeRefresh.isRefreshing = false
                binding.rvTasks.visibility = View.GONE
                binding.layoutEmpty.visibility = View.VISIBLE
                binding.tvEmptyHint.text = "加载失败"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次回到前台刷新当前Tab
        loadCurrentTab()
    }

    /**
     * Clearing _binding drops the references to the destroyed views, and pending load coroutines
     * check it before writing to the UI.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
