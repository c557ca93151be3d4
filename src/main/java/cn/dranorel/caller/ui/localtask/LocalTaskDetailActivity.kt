/*
 * Shows one locally imported calling task and lets the user control it and dial its customers. The
 * task id comes from the intent; the task status and customer list are read from the local
 * database on IO coroutines, and the results are applied on the main thread. taskStatus decides
 * which control buttons show and whether dialing is enabled. The customers list feeds both the
 * adapter and the dial logic, which always takes the first entry with status 0. Auto dial is a
 * loop on a main-looper Handler: it dials, marks the entry locally and posts itself again until
 * stopped. onResume reloads both the list and the status, so changes made in the add and import
 * screens appear on return.
 */
package cn.dranorel.caller.ui.localtask

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.LocalCustomer
import cn.dranorel.caller.service.CallManager
import cn.dranorel.caller.ui.customer.CustomerDetailActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本地导入任务详情
 * - 导入联系人 / 批量导入 / 添加客户
 * - 任务控制: 启动 / 暂停 / 完成
 * - 手动拨号 / 自动拨号
 * - 客户列表展示，状态跟踪
 */
class LocalTaskDetailActivity : AppCompatActivity() {

    /**
     * A value of 0 means the extra was absent; onCreate finishes on any non-positive id before
     * views are bound.
     */
    private var taskId = 0
    private var taskName = ""
    private var taskStatus = 0 // 0待开始 1进行中 2暂停 3已完成

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var btnManual: Button
    private lateinit var btnAuto: Button

    /**
     * In-memory copy of the task's customers, replaced wholesale by loadCustomers. The adapter
     * reads it by position, and dialNextAuto edits entries in place between reloads.
     */
    private val customers = mutableListOf<LocalCustomer>()
    /**
     * Holds only the delayed dialNextAuto posts, so removeCallbacksAndMessages(null) in
     * stopAutoDial cancels every pending auto step.
     */
    private val autoHandler = Handler(Looper.getMainLooper())
    private var autoIndex = 0
    private var isAutoDialing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_task_detail)

        taskId = intent.getIntExtra("local_task_id", 0)
        taskName = intent.getStringExtra("task_name") ?: "本地任务"
        // Returning here leaves the lateinit views unset, which is why onDestroy checks btnAuto
        // before stopping auto dial.
        if (taskId <= 0) { finish(); return }

        findViewById<TextView>(R.id.tv_title).text = taskName
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        recyclerView = findViewById(R.id.rv_customers)
        tvEmpty = findViewById(R.id.tv_empty)
        btnManual = findViewById(R.id.btn_manual_dial)
        btnAuto = findViewById(R.id.btn_auto_dial)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // 按钮
        findViewById<Button>(R.id.btn_add_customer).setOnClickListener {
            startActivity(Intent(this, AddCustomerActivity::class.java).putExtra("task_id", taskId))
        }
        findViewById<Button>(R.id.btn_import_contacts).setOnClickListener {
            startActivity(Intent(this, ImportContactsActivity::class.java).putExtra("task_id", taskId))
        }
        findViewById<Button>(R.id.btn_batch_import).setOnClickListener {
            startActivity(Intent(this, BatchImportActivity::class.java).putExtra("task_id", taskId))
        }
        // Besides wiring the buttons, this starts the first status read; onResume starts another
        // one right after.
        setupTaskControl()

        btnManual.setOnClickListener {
            // Manual dial does not mark the entry locally, so the same first pending customer is
            // picked again until loadCustomers brings in a changed status.
            val pending = customers.filter { it.status == 0 }
            if (pending.isEmpty()) { Toast.makeText(this, "没有待拨号码了", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            dialCustomer(pending[0])
        }
        btnAuto.setOnClickListener {
            // One button toggles auto dial; its label and colour are switched by startAutoDial and
            // stopAutoDial.
            if (isAutoDialing) stopAutoDial() else startAutoDial()
        }
    }

    // ==================== 任务控制 ====================

    private fun setupTaskControl() {
        val btnStart = findViewById<Button>(R.id.btn_task_start)
        val btnPause = findViewById<Button>(R.id.btn_task_pause)
        val btnFinish = findViewById<Button>(R.id.btn_task_finish)

        btnStart.setOnClickListener { changeTaskStatus(1) }
        btnPause.setOnClickListener { changeTaskStatus(2) }
        btnFinish.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("确认结束任务？")
                .setMessage("结束后任务将移到历史记录")
                .setPositiveButton("确认") { _, _ -> changeTaskStatus(3) }
                .setNegativeButton("取消", null)
                .show()
        }

        // 读取当前状态. A tap on start, pause or finish during the read changes taskStatus; the
        // read is then stale and the tap's status stays.
        val shown = taskStatus
        CoroutineScope(Dispatchers.IO).launch {
            val task = App.instance.database.localTaskDao().getById(taskId)
            // A task missing from the database shows as status 0, not started.
            withContext(Dispatchers.Main) { if (taskStatus == shown) taskStatus = task?.status ?: 0; updateTaskUI() }
        }
    }

    private fun changeTaskStatus(newStatus: Int) {
        // The field is updated at once, and the buttons are redrawn only after the database write
        // has finished. A pause or finish also ends a running auto dial, whose stop button the
        // redraw disables.
        taskStatus = newStatus
        if (newStatus != 1 && isAutoDialing) stopAutoDial()
        CoroutineScope(Dispatchers.IO).launch {
            App.instance.database.localTaskDao().updateStatus(taskId, newStatus)
            withContext(Dispatchers.Main) { updateTaskUI() }
        }
    }

    private fun updateTaskUI() {
        val btnStart = findViewById<Button>(R.id.btn_task_start)
        val btnPause = findViewById<Button>(R.id.btn_task_pause)
        val btnFinish = findViewById<Button>(R.id.btn_task_finish)
        val tvStatus = findViewById<TextView>(R.id.tv_task_status)

        // Any status outside 0 to 3 shows as 未知 and leaves the control buttons as they were.
        val statusMap = mapOf(0 to "待开始", 1 to "进行中", 2 to "暂停", 3 to "已完成")
        tvStatus.text = "状态: ${statusMap[taskStatus] ?: "未知"}"

        when (taskStatus) {
            0 -> { // 待开始
                btnStart.visibility = View.VISIBLE
                btnStart.text = "启动"
                btnPause.visibility = View.GONE
                btnFinish.visibility = View.VISIBLE
            }
            1 -> { // 进行中
                btnStart.visibility = View.GONE
                btnPause.visibility = View.VISIBLE
                btnFinish.visibility = View.VISIBLE
            }
            2 -> { // 暂停
                btnStart.visibility = View.VISIBLE
                btnStart.text = "继续"
                btnPause.visibility = View.GONE
                btnFinish.visibility = View.VISIBLE
            }
            3 -> { // 已完成
                btnStart.visibility = View.GONE
                btnPause.visibility = View.GONE
                btnFinish.visibility = View.GONE
            }
        }

        // 拨号按钮仅在进行中时可用
        // Manual dial also stays off while an auto-dial run goes on, as startAutoDial set it.
        val canDial = taskStatus == 1
        btnManual.isEnabled = canDial && !isAutoDialing
        // Alpha reflects only the task status, so manual dial looks active but is disabled during
        // auto dial.
        btnManual.alpha = if (canDial) 1f else 0.4f
        btnAuto.isEnabled = canDial
        btnAuto.alpha = if (canDial) 1f else 0.4f
    }

    override fun onResume() {
        super.onResume()
        loadCustomers()
        // 也刷新任务状态; as in setupTaskControl, a status tapped during the read is kept.
        val shown = taskStatus
        CoroutineScope(Dispatchers.IO).launch {
            val task = App.instance.database.localTaskDao().getById(taskId)
            withContext(Dispatchers.Main) { if (taskStatus == shown) taskStatus = task?.status ?: 0; updateTaskUI() }
        }
    }

    // ==================== 客户列表 ====================

    private fun loadCustomers() {
        CoroutineScope(Dispatchers.IO).launch {
            val list = App.instance.database.localCustomerDao().getByTaskId(taskId)
            withContext(Dispatchers.Main) {
                // Replacing the list drops any local status marks made by dialNextAuto; the
                // database copy wins.
                customers.clear(); customers.addAll(list)

                // Example: statuses [0, 0, 1, 2] give total 4, pending 2, called 1, skipped 1. A
                // status outside 0 to 2 counts only toward the total.
                val total = list.size
                val pending = list.count { it.status == 0 }
                val called = list.count { it.status == 1 }
                val skipped = list.count { it.status == 2 }
                findViewById<TextView>(R.id.tv_stat_total).text = "总数: $total"
                findViewById<TextView>(R.id.tv_stat_pending).text = "待拨: $pending"
                findViewById<TextView>(R.id.tv_stat_called).text = "已拨: $called"
                findViewById<TextView>(R.id.tv_stat_skipped).text = "跳过: $skipped"

                if (list.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    tvEmpty.visibility = View.GONE
                    // A fresh adapter is set on each load instead of notifying the old one. On an
                    // empty list the old adapter stays but is hidden.
                    recyclerView.adapter = CustomerAdapter()
                }
            }
        }
    }

    // ==================== 拨号 ====================

    private fun dialCustomer(customer: LocalCustomer, dialMode: Int = 1) {
        // The dial runs off the main thread, and any Exception from CallManager.dialLocal is shown
        // as a toast on the main thread. Mode 1 is used for manual and row taps, and mode 2 for
        // auto dial.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                CallManager.dialLocal(this@LocalTaskDetailActivity, customer, taskId, taskName, dialMode)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { Toast.makeText(this@LocalTaskDetailActivity, e.message ?: "拨号失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun startAutoDial() {
        val pending = customers.filter { it.status == 0 }
        if (pending.isEmpty()) { Toast.makeText(this, "没有待拨号码了", Toast.LENGTH_SHORT).show(); return }
        // The pending check above means the loop always starts with at least one number.
        isAutoDialing = true; autoIndex = 0
        btnAuto.text = getString(R.string.stop_auto_dial)
        btnAuto.setBackgroundColor(ContextCompat.getColor(this, R.color.danger))
        btnManual.isEnabled = false
        dialNextAuto()
    }

    private fun stopAutoDial() {
        isAutoDialing = false; autoHandler.removeCallbacksAndMessages(null)
        btnAuto.text = getString(R.string.auto_dial)
        btnAuto.setBackgroundColor(ContextCompat.getColor(this, R.color.success))
        // Manual dial comes back only if the task is still running, and the reload replaces local
        // marks with the stored statuses.
        btnManual.isEnabled = taskStatus == 1; loadCustomers()
    }

    private fun dialNextAuto() {
        // Stops the chain when stopAutoDial ran after this step was already dispatched, so no
        // further post is made.
        if (!isAutoDialing) return
        val pending = customers.filter { it.status == 0 }
        // The loop ends by itself once every entry is marked, either locally or in the database,
        // as not pending.
        if (pending.isEmpty()) { stopAutoDial(); Toast.makeText(this, "所有号码已拨完", Toast.LENGTH_SHORT).show(); return }
        val customer = pending[0]
        dialCustomer(customer, dialMode = 2)
        // 本地先标记为已拨，避免下一轮重复拨同一个号码
        val idx = customers.indexOf(customer)
        // pending[0] came from this same list on the main thread, so indexOf finds it. The copied
        // status 1 keeps the next filter from choosing it again before a reload.
        if (idx >= 0) customers[idx] = customer.copy(status = 1)
        // dialInterval is taken as seconds, so an interval of 5 schedules the next attempt
        // 5000 ms later. The delay starts when the dial is launched, not when the call ends.
        val interval = (App.instance.prefs.dialInterval * 1000L)
        autoHandler.postDelayed({ dialNextAuto() }, interval)
    }

    /**
     * Cancels pending auto steps when the screen goes away. The check covers the early finish in
     * onCreate, where btnAuto was never assigned.
     */
    override fun onDestroy() { if (::btnAuto.isInitialized) stopAutoDial(); super.onDestroy() }

    // ==================== 适配器 ====================

    inner class CustomerAdapter : RecyclerView.Adapter<CustomerAdapter.VH>() {

        /**
         * Looks up the row's views once per holder so binding does not repeat findViewById.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvPhone: TextView = view.findViewById(R.id.tv_phone)
            val tvName: TextView = view.findViewById(R.id.tv_name)
            val tvStatus: TextView = view.findViewById(R.id.tv_status)
            val btnDial: ImageView = view.findViewById(R.id.btn_dial)
            val btnDetail: ImageView = view.findViewById(R.id.btn_detail)
            val statusBar: View = view.findViewById(R.id.view_status_bar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_local_customer, parent, false))
        }

        /**
         * Reads the activity's live list, so in-place edits and reloads change what the count
         * reports.
         */
        override fun getItemCount() = customers.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val c = customers[position]
            holder.tvPhone.text = c.phone
            holder.tvName.text = c.name.ifEmpty { "" }

            // Only skipped rows hide the dial button; already-called rows can be dialed again.
            when (c.status) {
                0 -> {
                    holder.tvStatus.text = "待拨"
                    holder.tvStatus.setTextColor(ContextCompat.getColor(this@LocalTaskDetailActivity, R.color.info))
                    holder.statusBar.setBackgroundColor(ContextCompat.getColor(this@LocalTaskDetailActivity, R.color.primary))
                    holder.btnDial.visibility = View.VISIBLE
                }
                1 -> {
                    holder.tvStatus.text = "已拨"
                    holder.tvStatus.setTextColor(ContextCompat.getColor(this@LocalTaskDetailActivity, R.color.success))
                    holder.statusBar.setBackgroundColor(ContextCompat.getColor(this@LocalTaskDetailActivity, R.color.success))
                    holder.btnDial.visibility = View.VISIBLE
                }
                2 -> {
                    holder.tvStatus.text = "跳过"
                    holder.tvStatus.setTextColor(ContextCompat.getColor(this@LocalTaskDetailActivity, R.color.text_hint))
                    holder.statusBar.setBackgroundColor(ContextCompat.getColor(this@LocalTaskDetailActivity, R.color.text_hint))
                    holder.btnDial.visibility = View.GONE
                }
            }

            holder.btnDial.setOnClickListener {
                dialCustomer(c)
                // After a fixed one-second delay, the list is reloaded so the row shows whatever
                // status the dial recorded.
                Handler(Looper.getMainLooper()).postDelayed({ loadCustomers() }, 1000)
            }

            // The detail icon and a tap on the whole row both open the customer detail with phone
            // and name.
            val openDetail = {
                startActivity(Intent(this@LocalTaskDetailActivity, CustomerDetailActivity::class.java).apply {
                    putExtra("phone", c.phone)
                    putExtra("customer_name", c.name)
                })
            }
            holder.btnDetail.setOnClickListener { openDetail() }
            holder.itemView.setOnClickListener { openDetail() }

            holder.itemView.setOnLongClickListener {
                // Skip is offered only for pending rows, so the option array has two entries for
                // status 0 and one otherwise.
                val options = if (c.status == 0) arrayOf("跳过", "删除") else arrayOf("删除")
                AlertDialog.Builder(this@LocalTaskDetailActivity)
                    .setTitle(c.phone)
                    .setItems(options) { _, which ->
                        CoroutineScope(Dispatchers.IO).launch {
                            // Dispatches on the label text, so these strings must match the
                            // entries in options exactly.
                            when (options[which]) {
                                "跳过" -> App.instance.database.localCustomerDao().markSkipped(c.id)
                                "删除" -> {
                                    App.instance.database.localCustomerDao().delete(c.id)
                                    // After a delete, the task's total count is recomputed so it
                                    // matches the remaining customers.
                                    App.instance.database.localTaskDao().refreshTotalCount(taskId)
                                }
                            }
                            // Reloads the list and the statistics once the write has finished, on
                            // the main thread.
                            withContext(Dispatchers.Main) { loadCustomers() }
                        }
                    }.show(); true
            }
        }
    }
}
