/*
 * Shows the numbers of one calling task, keeps them in the local Room cache, and dials them one at
 * a time: by hand, on a timed auto-dial loop, or through a countdown preview dialog. Numbers load
 * from the cache first and are then refreshed from the paged server API. Every list change goes
 * through refreshFromRoom into updateList, which rewrites numberList, the same list object the
 * adapter reads. Dialing marks a number as called in Room before handing it to CallManager. The
 * auto-dial loop is driven by autoDialHandler posts made from startAutoDial, the preview skip
 * button, onResume and the trigger lambda given to CallManager. Per-task dial settings override
 * the global dial interval and report popup while the screen is open, and onDestroy restores the
 * interval saved at creation.
 */
package cn.dranorel.caller.ui.task

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.model.TaskDialSettings
import cn.dranorel.caller.data.model.TaskNumberItem
import cn.dranorel.caller.databinding.ActivityTaskNumberBinding
import cn.dranorel.caller.databinding.ItemNumberBinding
import cn.dranorel.caller.service.CallManager
import cn.dranorel.caller.service.FloatWindowManager
import cn.dranorel.caller.ui.customer.CustomerDetailActivity
import cn.dranorel.caller.ui.settings.DialSettingsActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needs EXTRA_TASK_ID in the launching intent; a missing or zero id closes the screen at once.
 */
class TaskNumberActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTaskNumberBinding
    private lateinit var adapter: NumberAdapter
    /**
     * Changed only by updateList, in place. The adapter holds this exact instance, so reassigning
     * the field would leave the list view showing stale rows.
     */
    private val numberList = mutableListOf<CachedTaskNumber>()

    /**
     * Read from EXTRA_TASK_ID and used as the key for per-task preferences, Room rows, server
     * calls and CallManager.dial. It is internal so module code outside this class can read it.
     */
    internal var taskId = 0
    private var taskName = ""
    /**
     * 1 means active, and it is also the default when the extra is absent. Any other value
     * disables both dial buttons in onCreate.
     */
    private var taskStatus = 1
    /**
     * Set by startAutoDial and cleared by stopAutoDial. The CallManager trigger, the skip button,
     * onResume and the preview countdown all check it before going on.
     */
    internal var isAutoDialing = false
    /**
     * A main-thread handler that carries both the auto-dial steps and the one-second preview
     * ticks, so removeCallbacks on it in stopAutoDial cancels both. It is also handed to
     * CallManager while auto dialing.
     */
    internal val autoDialHandler = Handler(Looper.getMainLooper())
    // 自动连拨：取下一个待拨号码，按拨号模式预览或直接拨出
    private val autoDialRunnable = AutoDialRunnable(this)
    private val inlineAutoDialRunnable = object : Runnable {
        override fun run() {
            if (!isAutoDialing) return
            val next = findNextPendingNumber()
            if (next == null) {
                stopAutoDial()
                return
            }
            if (App.instance.prefs.dialMode == "preview") {
                showPreviewDialog(next)
            } else {
                lifecycleScope.launch { dialNumber(next) }
            }
        }
    }
    /**
     * Held so that onPause and stopAutoDial can close an open preview; it is set back to null
     * after each dismissal.
     */
    private var previewDialog: AlertDialog? = null
    /**
     * The pending countdown tick. Every preview button removes it from autoDialHandler so it
     * cannot dial after the user has already chosen.
     */
    private var previewCountdownRunnable: Runnable? = null
    private var savedDialInterval = 0  // 任务前保存的拨号间隔（拨打过程中间隔变，结束后恢复）
    private var appliedDialInterval = -1  // the interval this screen last set globally; -1 none
    /**
     * Replaced by the server fetch in onCreate or by saving the settings dialog. While it is null,
     * dialog defaults fall back to local or global values.
     */
    private var cachedTaskSettings: TaskDialSettings? = null
    internal fun isTaskActive(): Boolean = taskStatus == 1

    companion object {
        /**
         * Intent extra keys that callers use to open this screen; only the id must be valid.
         */
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_TASK_NAME = "task_name"
        const val EXTRA_TASK_STATUS = "task_status"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTaskNumberBinding.inflate(layoutInflater)
        setContentView(binding.root)

        taskId = intent.getIntExtra(EXTRA_TASK_ID, 0)
        taskName = intent.getStringExtra(EXTRA_TASK_NAME) ?: ""
        taskStatus = intent.getIntExtra(EXTRA_TASK_STATUS, 1)

        // A zero id cannot match a task, so the screen toasts and closes before any setup or
        // loading.
        if (taskId == 0) {
            Toast.makeText(this, "任务ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupToolbar()
        setupRecyclerView()
        setupButtons()
        // 保存原始间隔
        savedDialInterval = App.instance.prefs.dialInterval
        // 先应用本地任务设置
        applyTaskSettings(false)
        // 异步拉取最新设置，不影响首次加载
        lifecycleScope.launch {
            try {
                // Runs on IO. A failed response or any exception leaves the local settings already
                // applied in place.
                val resp = withContext(Dispatchers.IO) { fetchTaskDialSettings() }
                if (resp.isSuccess && resp.data != null) {
                    cachedTaskSettings = resp.data
                    // Passing true lets a positive server interval apply, but only when this task
                    // has no local interval, so a value saved in the dialog still wins.
                    applyTaskSettings(true)
                }
            } catch (_: Exception) {}
        }
        // An inactive task can still be viewed, but both screen buttons are disabled and dimmed.
        if (!isTaskActive()) {
            binding.btnManualDial.isEnabled = false
            binding.btnManualDial.alpha = 0.4f
            binding.btnAutoDial.isEnabled = false
            binding.btnAutoDial.alpha = 0.4f
        }
        // Started last, so the toolbar, adapter and buttons exist before updateList touches them.
        loadNumbers()
    }

    override fun onResume() {
        super.onResume()
        // Reloads Room so the list shows status changes written while this screen was in the
        // background.
        refreshFromRoom()
        // 重新注册自动连拨触发器（Activity 重建时需要）
        if (isAutoDialing && CallManager.currentNumber == null) {
            val intervalMs = App.instance.prefs.dialInterval * 1000L
            autoDialHandler.postDelayed(autoDialRunnable, intervalMs)
        }
    }

    override fun onPause() {
        super.onPause()
        // Closing the dialog here also ends the countdown: its next tick finds the dialog not
        // showing and returns without dialing.
        previewDialog?.dismiss()
        previewDialog = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the CallManager hooks and pending posts first, so nothing dials into a destroyed
        // screen.
        stopAutoDial()
        // 恢复拨打前的拨号间隔
        // Only while the global interval is still the one this screen set: one saved in the global
        // settings meanwhile stays, and a screen closed before applying any has nothing to restore.
        if (App.instance.prefs.dialInterval == appliedDialInterval) App.instance.prefs.dialInterval = savedDialInterval
    }

    // ==================== Settings ====================

    /** 将设置应用到 PrefsManager（本地设置优先 → 服务器设置 → 全局默认） */
    private fun applyTaskSettings(fromServer: Boolean) {
        // Writes into the global prefs that the rest of the dialing code reads, not into screen
        // state, which is why onDestroy has to restore the interval.
        val prefs = App.instance.prefs
        // 拨号间隔：本地 > 服务器 > 保持当前
        val localInterval = prefs.getTaskDialInterval(taskId)
        // Any negative per-task value means unset; 0 counts as set and is applied.
        if (localInterval >= 0) {
            prefs.dialInterval = localInterval; appliedDialInterval = localInterval
        } else if (fromServer) {
            // Reached only when no local value is set and the call comes after a fetch. A missing
            // or zero server value keeps the current global interval.
            val serverInterval = cachedTaskSettings?.dial_interval ?: 0
            if (serverInterval > 0) { prefs.dialInterval = serverInterval; appliedDialInterval = serverInterval }
        }
        // 拨号后弹出上报
        val localPopup = prefs.getTaskShowPopup(taskId)
        // Uses the same rule that a negative value means unset, stored as 0 or 1. There is no
        // server step for it, so without a local value the global switch stays.
        if (localPopup >= 0) {
            prefs.showReportAfterCall = localPopup != 0
        }
    }

    /** 显示任务拨号设置弹窗 */
    private fun showTaskSettingsDialog() {
        val prefs = App.instance.prefs
        val localInterval = prefs.getTaskDialInterval(taskId)
        val localSim = prefs.getTaskSimSlot(taskId)
        val localAntiBlock = prefs.getTaskAntiBlock(taskId)
        val localPopup = prefs.getTaskShowPopup(taskId)

        // Each field shows the per-task value if one is set, else the cached server value, else a
        // default. The interval falls back to the global interval, SIM and anti-block to 0, and
        // the popup to the global switch.
        val current = TaskDialSettings(
            dial_interval = if (localInterval >= 0) localInterval
                            else cachedTaskSettings?.dial_interval ?: prefs.dialInterval,
            sim_slot = if (localSim >= 0) localSim else cachedTaskSettings?.sim_slot ?: 0,
            anti_block_mode = if (localAntiBlock >= 0) localAntiBlock else cachedTaskSettings?.anti_block_mode ?: 0,
            show_report_popup = if (localPopup >= 0) localPopup
                                else if (prefs.showReportAfterCall) 1 else 0
        )

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_task_settings, null, false)
        val etInterval = dialogView.findViewById<EditText>(R.id.et_task_interval)
        val spinnerSim = dialogView.findViewById<Spinner>(R.id.spinner_task_sim)
        val spinnerAntiBlock = dialogView.findViewById<Spinner>(R.id.spinner_anti_block)
        val swPopup = dialogView.findViewById<Switch>(R.id.sw_task_popup)

        etInterval.setText("${current.dial_interval}")
        // Stored values are clamped to 0..2 before selection, so a stored 5 selects position 2.
        spinnerSim.setSelection(current.sim_slot.coerceIn(0, 2))
        spinnerAntiBlock.setSelection(current.anti_block_mode.coerceIn(0, 2))
        swPopup.isChecked = current.show_report_popup != 0

        AlertDialog.Builder(this)
            .setTitle("任务拨号设置")
            .setView(dialogView)
            .setPositiveButton("保存") { _, _ ->
                val newInterval = etInterval.text.toString().toIntOrNull()?.coerceIn(1, 60) ?: 5
                // Spinner positions are stored directly as the SIM slot and anti-block mode
                // numbers.
                val newSim = spinnerSim.selectedItemPosition
                val newAntiBlock = spinnerAntiBlock.selectedItemPosition
                val newPopup = if (swPopup.isChecked) 1 else 0

                // 保存到任务级 SP
                prefs.setTaskDialInterval(taskId, newInterval)
                prefs.setTaskSimSlot(taskId, newSim)
                prefs.setTaskAntiBlock(taskId, newAntiBlock)
                prefs.setTaskShowPopup(taskId, newPopup)

                // 应用到全局 PrefsManager
                prefs.dialInterval = newInterval; appliedDialInterval = newInterval
                prefs.showReportAfterCall = swPopup.isChecked

                // 更新缓存
                cachedTaskSettings = TaskDialSettings(
                    dial_interval = newInterval,
                    sim_slot = newSim,
                    anti_block_mode = newAntiBlock,
                    max_daily_calls = 200,
                    show_report_popup = newPopup
                )

                // 异步同步到服务器
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // The local save has already taken effect and errors here are
                            // swallowed without retry; local values keep precedence on later
                            // loads.
                            App.instance.apiClient.service.saveTaskDialSettings(mapOf("task_id" to taskId, "dial_interval" to newInterval, "sim_slot" to newSim, "anti_block_mode" to newAntiBlock, "show_report_popup" to newPopup))
                        }
                    } catch (_: Exception) {}
                }
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("全局设置") { _, _ ->
                startActivity(Intent(this, DialSettingsActivity::class.java))
            }
            .create()
            .show()
    }

    private fun setupToolbar() {
        // Falls back to the string resource when no task name came in the intent.
        binding.toolbar.title = taskName.ifEmpty { getString(R.string.task_numbers) }
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.inflateMenu(R.menu.menu_task_number)
        // Returns true only for the two handled items, so the toolbar knows the click was
        // consumed.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_task_settings -> {
                    showTaskSettingsDialog()
                    true
                }
                R.id.action_global_settings -> {
                    startActivity(Intent(this, DialSettingsActivity::class.java))
                    true
                }
                else -> false
            }
        }
    }

    private fun setupRecyclerView() {
        // A row's dial button dials only numbers still pending (status 0); called or skipped ones
        // just toast. The detail callback passes the customer id, phone and name to the customer
        // screen.
        adapter = NumberAdapter(numberList,
            onItemClick = { number -> if (number.status == 0) lifecycleScope.launch { dialNumber(number) } else Toast.makeText(this, "该号码已拨打或已跳过", Toast.LENGTH_SHORT).show() },
            onDetailClick = { number ->
                val intent = Intent(this, CustomerDetailActivity::class.java)
                intent.putExtra("customer_id", number.customerId)
                intent.putExtra("phone", number.phone)
                intent.putExtra("customer_name", number.customerName)
                startActivity(intent)
            }
        )
        binding.rvNumbers.layoutManager = LinearLayoutManager(this)
        binding.rvNumbers.adapter = adapter
        binding.swipeRefresh.setColorSchemeResources(R.color.primary)
        // Pull-to-refresh always takes the visible API path, with progress and error toasts, not
        // the silent one.
        binding.swipeRefresh.setOnRefreshListener { loadNumbersFromApi() }
    }

    private fun setupButtons() {
        binding.btnManualDial.setOnClickListener {
            // Takes the first pending number in list order, the same rule findNextPendingNumber
            // gives the auto loop.
            val nextPending = findNextPendingNumber()
            if (nextPending != null) lifecycleScope.launch { dialNumber(nextPending) } else Toast.makeText(this, "没有待拨号码", Toast.LENGTH_SHORT).show()
        }
        binding.btnAutoDial.setOnClickListener { if (isAutoDialing) stopAutoDial() else startAutoDial() }
        updateModeButtonText()
        // With the feature switched off in prefs, the auto-dial button is hidden, leaving manual
        // and per-row dialing.
        if (!App.instance.prefs.enableAutoDialFeature) binding.btnAutoDial.visibility = View.GONE
    }

    private fun updateModeButtonText() {
        // 根据拨号模式设置按钮文字
        val mode = App.instance.prefs.dialMode
        // Any mode other than auto or preview uses the default resource label.
        val text = when (mode) {
            "auto" -> "自动连拨"
            "preview" -> "预览拨号"
            else -> getString(R.string.auto_dial)
        }
        // Skipped while auto dialing, so the stop label set by startAutoDial is not overwritten;
        // stopAutoDial calls this again after clearing the flag.
        if (!isAutoDialing) binding.btnAutoDial.text = text
    }

    // ==================== Number List ====================

    private fun loadNumbers() {
        binding.progressBar.visibility = View.VISIBLE
        binding.layoutEmpty.visibility = View.GONE
        lifecycleScope.launch {
            val cached = withContext(Dispatchers.IO) { loadCachedTaskNumbers() }
            // A non-empty cache is shown at once and refreshed quietly behind it. An empty cache
            // falls through to the visible API load, so the user sees progress and errors.
            if (cached.isNotEmpty()) {
                updateList(cached)
                binding.progressBar.visibility = View.GONE
                loadNumbersFromApiSilent()
            } else {
                loadNumbersFromApi()
            }
        }
    }

    private fun loadNumbersFromApi() {
        lifecycleScope.launch {
            try {
                binding.progressBar.visibility = View.VISIBLE

                // 循环拉取所有分页，不遗漏数据
                val allItems = mutableListOf<TaskNumberItem>()
                var page = 1
                var resp = withContext(Dispatchers.IO) { App.instance.apiClient.service.getTaskNumbers(taskId, page) }
                // For a total of 45 at 20 per page, pages 1, 2 and 3 bring the count to 20, 40 and
                // 45, and the size check stops the loop. An empty page or a failed response also
                // ends it.
                while (resp.isSuccess && resp.data != null) {
                    val data = resp.data ?: break
                    val pageItems = data.list
                    allItems.addAll(pageItems)
                    // 已拉取全部或本次返回为空则停止
                    if (allItems.size >= data.total || pageItems.isEmpty()) break
                    page++
                    resp = withContext(Dispatchers.IO) { App.instance.apiClient.service.getTaskNumbers(taskId, page) }
                }
                // Only a failure on the first page toasts, with the server message or a fallback.
                // A later failed page just ends the loop with the items already gathered.
                if ((!resp.isSuccess || resp.data == null) && page == 1) {
                    Toast.makeText(this@TaskNumberActivity, resp.msg.ifEmpty { "获取号码失败" }, Toast.LENGTH_SHORT).show()
                }

                // Nothing is written when no items came back, so an empty or failed fetch leaves
                // the cache as it was.
                if (allItems.isNotEmpty()) {
                    // Every fetched number is stored as pending, status 0, and keyed to this
                    // screen's taskId.
                    val entities = allItems.map { item ->
                        CachedTaskNumber(
                            id = item.id,
                            taskId = this@TaskNumberActivity.taskId,
                            customerId = item.customer_id,
                            phone = item.phone,
                            displayPhone = item.display_phone,
                            customerName = item.customer_name,
                            intention = item.intention,
                            area = item.area,
                            remark = item.remark,
                            retryCount = item.retry_count,
                            status = 0
                        )
                    }
                    withContext(Dispatchers.IO) { replaceTaskNumbers(this@TaskNumberActivity, entities) }
                }
                // Runs even without new data, so the list reflects Room after every attempt.
                refreshFromRoom()
            } catch (e: Exception) {
                Toast.makeText(this@TaskNumberActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Also stops the swipe spinner, because this path serves pull-to-refresh too.
                binding.progressBar.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Uses the same paging and mapping as loadNumbersFromApi, but with no progress bar or toast,
     * for refreshing behind a cache that is already shown.
     */
    private fun loadNumbersFromApiSilent() {
        lifecycleScope.launch {
            try {
                val allItems = mutableListOf<TaskNumberItem>()
                var page = 1
                var resp = withContext(Dispatchers.IO) { App.instance.apiClient.service.getTaskNumbers(taskId, page) }
                while (resp.isSuccess && resp.data != null) {
                    val data = resp.data ?: break
                    val pageItems = data.list
                    allItems.addAll(pageItems)
                    if (allItems.size >= data.total || pageItems.isEmpty()) break
                    page++
                    resp = withContext(Dispatchers.IO) { App.instance.apiClient.service.getTaskNumbers(taskId, page) }
                }
                // If nothing was fetched, the cached list stays untouched.
                if (allItems.isEmpty()) return@launch
                val entities = allItems.map { item ->
                    CachedTaskNumber(
                        id = item.id,
                        taskId = this@TaskNumberActivity.taskId,
                        customerId = item.customer_id,
                        phone = item.phone,
                        displayPhone = item.display_phone,
                        customerName = item.customer_name,
                        intention = item.intention,
                        area = item.area,
                        remark = item.remark,
                        retryCount = item.retry_count,
                        status = 0
                    )
                }
                withContext(Dispatchers.IO) { replaceTaskNumbersSilently(this@TaskNumberActivity, entities) }
                refreshFromRoom()
            } catch (_: Exception) {
                // 静默失败，不打扰用户
            }
        }
    }

    private fun refreshFromRoom() {
        // Reads Room on IO and applies the result on the main thread, where lifecycleScope runs,
        // so the adapter and views are only touched there.
        lifecycleScope.launch { val cached = withContext(Dispatchers.IO) { loadCachedTaskNumbers() }; updateList(cached) }
    }

    private fun updateList(items: List<CachedTaskNumber>) {
        // In-place replacement keeps the adapter's list reference valid; a full notify is used
        // because any row may have changed.
        numberList.clear(); numberList.addAll(items); adapter.notifyDataSetChanged()
        binding.tvTotalCount.text = "总数: ${items.size}"
        // The counters use status codes 0 pending, 1 called and 2 skipped; any other code counts
        // only toward the total.
        binding.tvPendingCount.text = "待拨: ${items.count { it.status == 0 }}"
        binding.tvCalledCount.text = "已拨: ${items.count { it.status == 1 }}"
        binding.tvSkippedCount.text = "跳过: ${items.count { it.status == 2 }}"
        binding.layoutEmpty.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
    }

    /** Core dial logic */
    internal suspend fun dialNumber(number: CachedTaskNumber) {
        // The floating window is shown on Main before the status write and the dial.
        withContext(Dispatchers.Main) { FloatWindowManager.show(this@TaskNumberActivity, number) }
        // 状态更新失败不影响拨号
        // A cancellation (the screen destroyed meanwhile) is passed on, so nothing is dialed.
        try { withContext(Dispatchers.IO) { App.instance.database.taskNumberDao().updateStatus(number.id, 1) } } catch (e: CancellationException) { throw e } catch (_: Exception) { }
        // The last argument is 2 while auto dialing and 1 for manual or row dials.
        CallManager.dial(this, number, taskId, if (isAutoDialing) 2 else 1)
        // The refresh runs in its own coroutine, so numberList shows the new status only after
        // that read finishes.
        refreshFromRoom()
    }

    /**
     * Reads the in-memory list, not Room, so it is only as current as the last updateList.
     */
    internal fun findNextPendingNumber(): CachedTaskNumber? {
        // First pending number in the list
        return numberList.firstOrNull { it.status == 0 }
    }

    // ==================== Adapter ====================

    inner class NumberAdapter(
        private val items: List<CachedTaskNumber>,
        private val onItemClick: (CachedTaskNumber) -> Unit,
        private val onDetailClick: ((CachedTaskNumber) -> Unit)? = null
    ) : RecyclerView.Adapter<NumberAdapter.ViewHolder>() {

        inner class ViewHolder(val binding: ItemNumberBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemNumberBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(binding)
        }

        /**
         * Listeners are set again on every bind, so a recycled row never acts on the item it
         * showed before.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.binding.apply {
                // Falls back to the raw phone when there is no display form.
                tvPhone.text = item.displayPhone.ifEmpty { item.phone }
                tvCustomerName.text = item.customerName
                tvCustomerName.visibility = if (item.customerName.isNotEmpty()) View.VISIBLE else View.GONE
                if (item.intention.isNotEmpty()) { tvIntention.text = item.intention; tvIntention.visibility = View.VISIBLE } else tvIntention.visibility = View.GONE
                tvArea.text = item.area; tvArea.visibility = if (item.area.isNotEmpty()) View.VISIBLE else View.GONE
                // When the intention tag is hidden, the area's start margin is dropped so the area
                // lines up at the left; a recycled row gets the layout's spacing_sm back otherwise.
                (tvArea.layoutParams as ViewGroup.MarginLayoutParams).marginStart = if (item.intention.isEmpty()) 0 else root.resources.getDimensionPixelSize(R.dimen.spacing_sm); tvArea.layoutParams = tvArea.layoutParams
                // The label text, its color and the side bar color all follow the status code.
                when (item.status) {
                    0 -> { tvStatus.text = "待拨"; tvStatus.setTextColor(this@TaskNumberActivity.getColor(R.color.primary)); viewStatusBar.setBackgroundColor(this@TaskNumberActivity.getColor(R.color.primary)) }
                    1 -> { tvStatus.text = "已拨"; tvStatus.setTextColor(this@TaskNumberActivity.getColor(R.color.success)); viewStatusBar.setBackgroundColor(this@TaskNumberActivity.getColor(R.color.success)) }
                    2 -> { tvStatus.text = "跳过"; tvStatus.setTextColor(this@TaskNumberActivity.getColor(R.color.text_hint)); viewStatusBar.setBackgroundColor(this@TaskNumberActivity.getColor(R.color.text_hint)) }
                }
                // The dial button goes through onItemClick, which refuses non-pending numbers.
                btnDial.setOnClickListener { onItemClick(item) }
                btnDetail.setOnClickListener { onDetailClick?.invoke(item) }
                // 整行点击 → 打开客户详情
                root.setOnClickListener { onDetailClick?.invoke(item) }
            }
        }

        override fun getItemCount(): Int = items.size
    }

    // ==================== Preview Mode ====================

    internal fun showPreviewDialog(number: CachedTaskNumber) {
        // Starts at the configured number of seconds and drops by one on each tick.
        var remaining = App.instance.prefs.previewCountdown

        val info = buildString {
            appendLine("号码: ${number.displayPhone.ifEmpty { number.phone }}")
            if (number.customerName.isNotEmpty()) appendLine("客户: ${number.customerName}")
            if (number.intention.isNotEmpty()) appendLine("意向: ${number.intention}")
            if (number.area.isNotEmpty()) appendLine("归属: ${number.area}")
            if (number.remark.isNotEmpty()) appendLine("备注: ${number.remark}")
            if (number.retryCount > 0) appendLine("已拨: ${number.retryCount} 次")
            appendLine()
            // The countdown sentence comes last with no trailing newline, so a tick can replace it
            // by cutting at the final line break.
            append("$remaining 秒后自动拨出…")
        }

        // Three choices: dial now, skip, or stop auto dialing. Each one first removes the pending
        // countdown tick.
        val dialog = AlertDialog.Builder(this)
            .setTitle("即将拨打")
            .setMessage(info)
            .setPositiveButton("立即拨打") { dialog, _ ->
                dialog.dismiss()
                previewCountdownRunnable?.let { autoDialHandler.removeCallbacks(it) }
                // Posts no next step itself. The re-post paths shown are the trigger given to
                // CallManager in startAutoDial and onResume.
                lifecycleScope.launch { dialNumber(number) }
            }
            .setNegativeButton("跳过") { dialog, _ ->
                dialog.dismiss()
                previewCountdownRunnable?.let { autoDialHandler.removeCallbacks(it) }
                lifecycleScope.launch {
                    // Room 标记为跳过
                    withContext(Dispatchers.IO) { App.instance.database.taskNumberDao().updateStatus(number.id, 2) }
                    refreshFromRoom()
                    // Skipping makes no call, so the next step is posted here after the usual
                    // interval, if auto dialing is still on.
                    if (isAutoDialing) {
                        val interval = App.instance.prefs.dialInterval * 1000L
                        autoDialHandler.postDelayed(autoDialRunnable, interval)
                    }
                }
            }
            .setNeutralButton("停止拨号") { dialog, _ ->
                dialog.dismiss()
                previewCountdownRunnable?.let { autoDialHandler.removeCallbacks(it) }
                // Ends the whole loop, not only this preview.
                stopAutoDial()
            }
            .setCancelable(false)
            .create()

        previewDialog = dialog
        dialog.show()

        // 预览倒计时，每秒刷新一次，结束后自动拨出
        previewCountdownRunnable = object : Runnable {
            override fun run() {
                // 防止弹窗已关闭后仍然继续倒计时
                if (!isAutoDialing || !dialog.isShowing) return
                // With a countdown of 5, the ticks at 1 to 4 seconds show 4, 3, 2 and 1, and the
                // tick at 5 seconds dials. A setting of 0 or less still waits one tick.
                remaining--
                if (remaining > 0) {
                    // Cuts off the old countdown line and appends the new one, leaving the number
                    // details unchanged.
                    dialog.setMessage(info.substringBeforeLast("\n") + "\n$remaining 秒后自动拨出…")
                    autoDialHandler.postDelayed(this, 1000)
                } else {
                    dialog.dismiss()
                    // Cleared before dialing, so a later onPause or stop does not touch a closed
                    // dialog.
                    previewDialog = null
                    lifecycleScope.launch { dialNumber(number) }
                }
            }
        }
        // The first tick comes one second after the dialog appears.
        autoDialHandler.postDelayed(previewCountdownRunnable!!, 1000)
    }

    // ==================== Auto Dial ====================

    private fun startAutoDial() {
        val nextNumber = findNextPendingNumber()
        // Refuses to start with nothing pending, so the loop never begins on an empty list.
        if (nextNumber == null) { Toast.makeText(this, "没有待拨号码", Toast.LENGTH_SHORT).show(); return }

        isAutoDialing = true
        CallManager.isAutoDialing = true
        CallManager.autoDialHandler = autoDialHandler
        // The lambda checks isAutoDialing again before posting the next step after dialInterval
        // seconds, so a call after stopping schedules nothing.
        CallManager.autoDialTrigger = {
            if (isAutoDialing) {
                val interval = App.instance.prefs.dialInterval * 1000L
                autoDialHandler.postDelayed(autoDialRunnable, interval)
            }
        }
        val mode = App.instance.prefs.dialMode
        val stopText = if (mode == "preview") "停止预览拨号" else getString(R.string.stop_auto_dial)
        binding.btnAutoDial.text = stopText
        binding.btnAutoDial.setBackgroundResource(R.drawable.bg_btn_stop_dial)
        // The manual button is disabled and dimmed for the whole loop.
        binding.btnManualDial.isEnabled = false
        binding.btnManualDial.alpha = 0.5f
        // The first step runs at once on the main thread; only later steps wait for the interval.
        autoDialRunnable.run()
    }

    internal fun stopAutoDial() {
        // The flag is cleared first, then every hook and pending post, so nothing queued can start
        // another dial.
        isAutoDialing = false
        CallManager.isAutoDialing = false
        // Nulling these drops CallManager's references to this screen's handler and lambda.
        CallManager.autoDialHandler = null
        CallManager.autoDialTrigger = null
        autoDialHandler.removeCallbacks(autoDialRunnable)
        previewCountdownRunnable?.let { autoDialHandler.removeCallbacks(it) }
        previewDialog?.dismiss()
        previewDialog = null
        updateModeButtonText()
        // Restores the idle look that startAutoDial replaced.
        binding.btnAutoDial.setBackgroundResource(R.drawable.bg_btn_auto_dial)
        binding.btnManualDial.isEnabled = true
        binding.btnManualDial.alpha = 1f
    }

}
