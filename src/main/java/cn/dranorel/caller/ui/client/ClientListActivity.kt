package cn.dranorel.caller.ui.client

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.model.ClientItem
import cn.dranorel.caller.service.CallManager

import kotlinx.coroutines.launch

/**
 * 我的客户列表：下拉刷新，滑到底加载下一页，点击行拨号
 * 拨号前记下客户 ID 和号码，通话报告页据此显示客户跟进
 */
class ClientListActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView

    private val items = mutableListOf<ClientItem>()
    private val adapter = ClientListAdapter(items) { dialClient(it) }
    private var page = 1
    private var total = 0
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "我的客户"

        val rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ClientListActivity)
            adapter = this@ClientListActivity.adapter
        }
        swipeRefresh = SwipeRefreshLayout(this).apply { addView(rv) }
        tvEmpty = TextView(this).apply {
            text = "暂无客户"
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        setContentView(FrameLayout(this).apply {
            addView(swipeRefresh, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(tvEmpty, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })

        swipeRefresh.setOnRefreshListener { loadPage(1) }
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Past the last row with more on the server: fetch the next page.
                if (!recyclerView.canScrollVertically(1) && items.size < total) loadPage(page + 1)
            }
        })

        swipeRefresh.isRefreshing = true
        loadPage(1)
    }

    private fun loadPage(p: Int) {
        if (loading) return
        loading = true
        lifecycleScope.launch {
            try {
                val resp = App.instance.apiClient.service.getClientList(page = p)
                val data = resp.data
                if (resp.isSuccess && data != null) {
                    if (p == 1) items.clear()
                    items.addAll(data.list)
                    page = p
                    total = data.total
                    adapter.notifyDataSetChanged()
                } else {
                    Toast.makeText(this@ClientListActivity, resp.msg.ifEmpty { "加载失败" }, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@ClientListActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                loading = false
                swipeRefresh.isRefreshing = false
                tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun dialClient(item: ClientItem) {
        // Read by CallReportActivity for the follow-up block; it clears them after submitting.
        val prefs = App.instance.prefs
        prefs.pendingDialClientId = item.id
        prefs.pendingDialPhone = item.phone
        val number = CachedTaskNumber(
            0, 0, 0,
            item.phone, item.phone, item.name, item.intention, "", item.remark, 0
        )
        lifecycleScope.launch { CallManager.dial(this@ClientListActivity, number, 0) }
    }
}
