/*
 * Base screen for paged lists whose rows dial a number. Subclasses supply the title, the empty
 * text, a suspend page fetch, an adapter over the shared items list and the conversion of a row to
 * a CachedTaskNumber. onCreate builds a RecyclerView inside a SwipeRefreshLayout with an
 * empty-state TextView over it, then loads page 1. loadPage is the single path used for the first
 * load, pull-to-refresh and scrolling to the end, and its loading flag drops overlapping requests.
 * Tapping a row goes through dial, which subclasses may override.
 */
package cn.dranorel.caller.ui.common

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

import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.service.CallManager

import kotlinx.coroutines.launch

/**
 * 分页列表：下拉刷新，滑到底加载下一页，点击行拨号
 * 子类给出标题、空列表提示、分页接口、适配器和拨号号码
 */
abstract class PagedDialListActivity<T> : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView

    /**
     * The subclass adapter is built over this same list. loadPage changes it and then notifies the
     * adapter.
     */
    protected val items = mutableListOf<T>()
    private lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * The last page loaded successfully. A scroll to the end requests page + 1.
     */
    private var page = 1
    /**
     * The total from the last successful response, compared with items.size to tell whether more
     * pages exist. It starts at 0, so scrolling fetches nothing before the first load.
     */
    private var total = 0
    /**
     * A refresh started while a scroll load runs is dropped, and the running load's finally block
     * then stops the spinner.
     */
    private var loading = false

    protected abstract val screenTitle: String
    protected abstract val emptyText: String

    /** One page: its rows and the server's total, or the server's refusal. */
    protected abstract suspend fun fetchPage(page: Int): ApiResponse<Pair<List<T>, Int>>
    protected abstract fun createAdapter(onDial: (T) -> Unit): RecyclerView.Adapter<*>
    protected abstract fun numberOf(item: T): CachedTaskNumber

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = screenTitle

        adapter = createAdapter { dial(it) }
        val rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@PagedDialListActivity)
            adapter = this@PagedDialListActivity.adapter
        }
        swipeRefresh = SwipeRefreshLayout(this).apply { addView(rv) }
        tvEmpty = TextView(this).apply {
            text = emptyText
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        // tvEmpty is added after swipeRefresh, so it draws on top when visible.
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
        // Requests made while one is running are dropped, not queued.
        if (loading) return
        loading = true
        lifecycleScope.launch {
            try {
                val resp = fetchPage(p)
                val data = resp.data
                if (resp.isSuccess && data != null) {
                    // Page 1 replaces the list, as a refresh should, and later pages append. page
                    // advances only on success, so a failed page is requested again on the next
                    // scroll.
                    if (p == 1) items.clear()
                    items.addAll(data.first)
                    page = p
                    total = data.second
                    adapter.notifyDataSetChanged()
                } else {
                    Toast.makeText(this@PagedDialListActivity, resp.msg.ifEmpty { "加载失败" }, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@PagedDialListActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                loading = false
                swipeRefresh.isRefreshing = false
                // The empty state is updated after every attempt, success or failure, from the
                // items currently held.
                tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    protected open fun dial(item: T) {
        // Runs in lifecycleScope, so it is cancelled with the activity.
        lifecycleScope.launch { CallManager.dial(this@PagedDialListActivity, numberOf(item), 0) }
    }
}
