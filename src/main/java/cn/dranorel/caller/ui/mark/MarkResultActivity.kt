/*
 * Shows the mark-lookup result for a phone number passed in the Intent, and lets the user pay to
 * unlock it and order cancellation of the marks. onCreate reads the number and calls doQuery,
 * which fetches off the main thread and passes the data to renderResult. renderResult switches
 * between locked and unlocked layouts and starts a bounded refresh poll while the server still
 * reports querying. Payment flows show a loading popup and hand off to queryPay, payOrder or
 * submitCancelOrder. When a launched page returns, its launcher starts a status poll, and both
 * polls share pollJob.
 */
package cn.dranorel.caller.ui.mark

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cn.dranorel.caller.data.model.MarkQueryData
import cn.dranorel.caller.databinding.ActivityMarkResultBinding
import com.lxj.xpopup.XPopup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MarkResultActivity : AppCompatActivity() {

    lateinit var binding: ActivityMarkResultBinding
    lateinit var adapter: MarkResultAdapter

    /** 查询的号码（从 Intent 传入） */
    var phone = ""

    /**
     * Shared by both payment-status polls, so starting either one cancels the other.
     */
    private var pollJob: Job? = null        // 支付结果轮询
    /**
     * Holds at most one refresh poll. startQueryingPoll checks it to avoid duplicates, and doQuery
     * and renderResult clear it.
     */
    private var queryingPollJob: Job? = null // 异步查询刷新轮询

    private var currentQueryData: MarkQueryData? = null // 当前查询结果

    /** 当前订单号（支付轮询用） */
    var currentOrderId = 0

    /** 页面返回后走 query_pay 的支付状态轮询 */
    val payLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { startPollPayStatus() }

    /** 页面返回后触发订单支付状态轮询 */
    val orderPayLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { startPollOrderPayStatus() }

    // ──────────────────── 生命周期 ────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarkResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string. No query is then made and the hero text stays
        // as laid out.
        phone = intent.getStringExtra("phone") ?: ""

        setupToolbar()
        setupRecyclerView()
        setupSwipeRefresh()
        setupOrderBar()

        if (phone.isNotEmpty()) {
            binding.tvPhoneHero.text = phone
            doQuery()
        }
    }

    private fun setupToolbar() {
        binding.btnBack.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        adapter = MarkResultAdapter()
        // Every selection change in the list rebuilds the summary, the submit button and the
        // select-all label.
        adapter.onSelectionChanged = { updateOrderBar() }
        binding.rvPlatforms.layoutManager = LinearLayoutManager(this)
        binding.rvPlatforms.adapter = adapter
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefresh.setOnRefreshListener { doQuery() }
    }

    private fun setupOrderBar() {
        binding.btnSelectAll.setOnClickListener {
            // Works as a toggle: when all items are already selected, a press clears them all.
            if (adapter.isAllSelected()) adapter.clearAll() else adapter.selectAll()
        }
        binding.btnSubmitOrder.setOnClickListener { submitCancelOrder() }
    }

    /** 更新底部订单条摘要和按钮状态（勾选后调用） */
    private fun updateOrderBar() {
        val selected = adapter.getSelectedItems()
        val count = selected.size
        // For example, two selected items priced 5.0 and 3.5 give count 2 and total 8.5. The
        // summary then reads "已选 2 个 · 合计 ¥8.50", and the submit button is enabled at full
        // opacity.
        val total = selected.sumOf { it.cancel_price }

        binding.tvOrderSummary.text = "已选 $count 个 · 合计 ¥${"%.2f".format(total)}"

        // 隐藏折扣提示
        binding.tvOrderDiscount.visibility = View.GONE

        binding.btnSubmitOrder.isEnabled = count > 0
        binding.btnSubmitOrder.alpha = if (count > 0) 1f else 0.5f

        // 全选按钮文案：全部选中时变为"取消全选"
        binding.btnSelectAll.text =
            if (adapter.isAllSelected()) "取消全选" else "✓ 全选有标记"
    }

    // ──────────────────── 数据加载 ────────────────────

    fun doQuery() {
        // Without a number, a pull-to-refresh would spin forever, so the spinner is stopped here.
        if (phone.isEmpty()) { binding.swipeRefresh.isRefreshing = false; return }

        // 停止轮询
        queryingPollJob?.cancel(); queryingPollJob = null

        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher. The results are then applied back on the
                // lifecycle scope's main thread.
                val resp = withContext(Dispatchers.IO) { requestMarkQuery() }
                binding.swipeRefresh.isRefreshing = false
                // A service-number result is handled before any rendering. A non-cancelable dialog
                // whose only button closes the page means the user cannot stay on an empty result.
                if (resp.isSuccess && resp.data?.type == "service_number") {
                    val tip = resp.data.tip?.takeIf { it.isNotEmpty() }
                        ?: "该号码是服务热线或短号，不在手机标记查询范围内"
                    binding.swipeRefresh.isRefreshing = false
                    androidx.appcompat.app.AlertDialog.Builder(this@MarkResultActivity)
                        .setTitle("无法查询该号码")
                        .setMessage(tip)
                        .setPositiveButton("返回") { _, _ -> finish() }
                        .setCancelable(false)
                        .show()
                    return@launch
                }

                when {
                    resp.isSuccess && resp.data != null -> renderResult(resp.data)
                    // Code 4010 shows a dismissible dialog instead of a toast and leaves the
                    // current content unchanged.
                    resp.code == 4010 -> {
                        // 今日次数用完
                        androidx.appcompat.app.AlertDialog.Builder(this@MarkResultActivity)
                            .setTitle("今日查询次数已用完")
                            .setMessage(resp.msg.ifEmpty { "今日免费查询已用完，开通会员可无限查询" })
                            .setPositiveButton("知道了", null)
                            .show()
                    }
                    else -> {
                        Toast.makeText(
                            this@MarkResultActivity,
                            resp.msg.ifEmpty { "查询失败，请稍后重试" },
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (_: Exception) {
                binding.swipeRefresh.isRefreshing = false
                Toast.makeText(this@MarkResultActivity, "网络错误，请检查网络连接", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 启动异步刷新轮询（每 3s × 最多 10 次） */
    private fun startQueryingPoll() {
        // renderResult calls this on every response that is still querying, including responses
        // from this poll. The guard keeps the running loop instead of starting a second one.
        if (queryingPollJob?.isActive == true) return
        queryingPollJob = lifecycleScope.launch {
            var attempts = 0
            while (isActive && attempts < 10) {
                // The delay comes before each request, so the loop polls for at most about 30
                // seconds: ten attempts, three seconds apart.
                delay(3000)
                attempts++
                try {
                    // A failed request is swallowed but still counts as an attempt.
                    val resp = withContext(Dispatchers.IO) { requestMarkQuery() }
                    if (resp.isSuccess && resp.data != null) {
                        renderResult(resp.data)
                        // When querying is false, renderResult has already cancelled this job, and
                        // the break also ends the loop directly.
                        if (!resp.data.querying) break
                    }
                } catch (_: Exception) {}
            }
        }
    }

    // ──────────────────── UI 渲染 ────────────────────

    private fun renderResult(data: MarkQueryData) {
        currentQueryData = data

        // 英雄区数据
        binding.tvPhoneHero.text = data.phone?.takeIf { it.isNotEmpty() } ?: phone
        binding.tvLocation.text = data.location?.takeIf { it.isNotEmpty() } ?: "归属地未知"
        // Subscription takes priority: data that is paid with paid_type "subscription" shows the
        // plan label, other paid data shows unlocked, and unpaid data shows locked.
        binding.tvRemaining.text = when {
            data.paid && data.paid_type == "subscription" -> "企业套餐·免费"
            data.paid -> "已解锁"
            else -> "未解锁"
        }

        // querying 异步刷新提示
        if (data.querying) {
            binding.tvQueryingHint.text = "部分平台仍在查询，自动刷新中…"
            binding.tvQueryingHint.visibility = View.VISIBLE
            startQueryingPoll()
        } else {
            binding.tvQueryingHint.visibility = View.GONE
            queryingPollJob?.cancel(); queryingPollJob = null
        }

        // 平台列表
        val marks = data.marks ?: emptyList()

        if (data.paid) {
            // 已付费：解锁态
            binding.cardLockedHint.visibility = View.GONE
            binding.btnUnlock.visibility = View.GONE
            // The second argument tells the adapter whether the list is shown in its unlocked
            // state.
            adapter.submitList(marks, true)

            // 显示底部订单条（有可取消项才显示）
            val hasCancelable = marks.any { it.can_cancel }
            binding.barSelectAll.visibility = if (hasCancelable) View.VISIBLE else View.GONE
            binding.orderBar.visibility = if (hasCancelable) View.VISIBLE else View.GONE
            updateOrderBar()
        } else {
            // 未付费：锁定态
            binding.barSelectAll.visibility = View.GONE
            binding.orderBar.visibility = View.GONE

            val markedCount = data.marked_count
            val price = data.query_price
            val days = data.valid_days
            // "%.0f" rounds to whole yuan, so a query_price of 9.9 is shown as ¥10.
            binding.tvLockedHint.text =
                "该号码被 ${markedCount} 个平台标记 · 付 ¥${"%.0f".format(price)} 解锁完整结果（${days}天有效）"
            binding.cardLockedHint.visibility = View.VISIBLE
            binding.btnUnlock.text = "¥${"%.0f".format(price)} 解锁查看"
            binding.btnUnlock.visibility = View.VISIBLE
            // The listener is replaced on each render, so it always uses the latest price.
            binding.btnUnlock.setOnClickListener { showPayMethodPopup(price) }

            adapter.submitList(marks, false)
        }
    }

    /** 弹出支付方式选择 */
    private fun showPayMethodPopup(price: Double) {
        XPopup.Builder(this)
            .asCustom(PayMethodPopup(this, price) { method ->
                doQueryPay(method)
            })
            .show()
    }

    /** 用选定的支付方式支付查询费用 */
    private fun doQueryPay(payMethod: String) {
        val payLoading = XPopup.Builder(this).asLoading("支付中…").show()
        lifecycleScope.launch {
            queryPay(payLoading, payMethod)
        }
    }

    /** 提交取消标记订单 */
    private fun submitCancelOrder() {
        val selected = adapter.getSelectedItems()
        if (selected.isEmpty()) {
            Toast.makeText(this, "请先勾选要取消标记的平台", Toast.LENGTH_SHORT).show()
            return
        }

        val platformIds = selected.map { it.platform_id }
        // Keys are platform ids as strings, and a null mark becomes an empty string. If ids
        // repeat, the last selected item wins.
        val marksMap = selected.associate { it.platform_id.toString() to (it.mark ?: "") }

        // The loading popup is passed on to submitCancelOrder.
        val payLoading = XPopup.Builder(this).asLoading("提交中…").show()
        lifecycleScope.launch {
            submitCancelOrder(payLoading, this@MarkResultActivity, platformIds, marksMap)
        }
    }

    // ──────────────────── 支付轮询 ────────────────────

    /**
     * 弹出支付方式选择，选定后为 [orderId] 发起支付
     */
    fun showOrderPayMethodPopup(orderId: Int, payAmount: Double) {
        XPopup.Builder(this)
            .asCustom(PayMethodPopup(this, payAmount) { method ->
                doOrderPay(orderId, method)
            })
            .show()
    }

    /** 为订单发起支付 */
    private fun doOrderPay(orderId: Int, payMethod: String) {
        val payLoading = XPopup.Builder(this).asLoading("支付中…").show()
        lifecycleScope.launch {
            payOrder(payLoading, orderId, payMethod)
        }
    }

    /** 轮询当前订单的支付状态 */
    private fun startPollOrderPayStatus() {
        // Does nothing until an order id above zero has been set.
        if (currentOrderId <= 0) return
        pollJob?.cancel()
        val loading = XPopup.Builder(this).asLoading("支付确认中…").show()
        // The id is copied before launch, so a later change to currentOrderId does not redirect a
        // poll that is already running.
        val orderId = currentOrderId
        pollJob = lifecycleScope.launch {
            pollOrderPayStatus(loading, orderId)
        }
    }

    /** 轮询 query_pay 的支付状态 */
    private fun startPollPayStatus() {
        pollJob?.cancel()
        val loading = XPopup.Builder(this).asLoading("支付确认中…").show()
        pollJob = lifecycleScope.launch {
            pollPayStatus(loading)
        }
    }

    // ──────────────────── 清理 ────────────────────

    override fun onDestroy() {
        // Both polls are stopped before the activity is torn down.
        pollJob?.cancel()
        queryingPollJob?.cancel()
        super.onDestroy()
    }

}
