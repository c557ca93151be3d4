/*
 * Paged list of customer leads built on PagedDialListActivity. Each page response is adapted into
 * rows plus the total. Dialling a row uses the base dial with a number built from the lead's id,
 * phone, name, intention, remark and call count. Unlike the client list, it stores no pending-dial
 * preferences.
 */
package cn.dranorel.caller.ui.lead

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.CustomerLeadItem
import cn.dranorel.caller.ui.common.PagedDialListActivity

/**
 * 潜在客户（线索）列表：下拉刷新，滑到底加载下一页，点击行拨号
 */
class LeadListActivity : PagedDialListActivity<CustomerLeadItem>() {

    override val screenTitle = "潜在客户"
    override val emptyText = "暂无潜在客户"

    /**
     * Null data stays null, so the base class reports the page as failed.
     */
    override suspend fun fetchPage(page: Int): ApiResponse<Pair<List<CustomerLeadItem>, Int>> =
        App.instance.apiClient.service.getCustomerLeadList(page = page)
            .let { ApiResponse(it.code, it.msg, it.data?.let { d -> d.list to d.total }) }

    override fun createAdapter(onDial: (CustomerLeadItem) -> Unit) = LeadListAdapter(items, onDial)

    // The lead id goes in as customer id, so the call report is filed against this lead.
    override fun numberOf(item: CustomerLeadItem) = CachedTaskNumber(
        0, 0, item.id,
        item.phone, item.phone, item.name, item.intention, "", item.remark, item.call_count
    )
}
