/*
 * Paged list of the agent's clients that can be dialled, built on PagedDialListActivity. Each page
 * response is adapted into rows plus the server total. Dialling a row first stores the client ID
 * and phone in preferences, then hands off to the base dial with a number that carries no task or
 * customer IDs.
 */
package cn.dranorel.caller.ui.client

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.ClientItem
import cn.dranorel.caller.ui.common.PagedDialListActivity

/**
 * 我的客户列表：下拉刷新，滑到底加载下一页，点击行拨号
 * 拨号前记下客户 ID 和号码，通话报告页据此显示客户跟进
 */
class ClientListActivity : PagedDialListActivity<ClientItem>() {

    override val screenTitle = "我的客户"
    override val emptyText = "暂无客户"

    /**
     * Null data stays null, so the base class reports the page as failed.
     */
    override suspend fun fetchPage(page: Int): ApiResponse<Pair<List<ClientItem>, Int>> =
        App.instance.apiClient.service.getClientList(page = page)
            .let { ApiResponse(it.code, it.msg, it.data?.let { d -> d.list to d.total }) }

    override fun createAdapter(onDial: (ClientItem) -> Unit) = ClientListAdapter(items, onDial)

    override fun numberOf(item: ClientItem) = CachedTaskNumber(
        0, 0, 0,
        item.phone, item.phone, item.name, item.intention, "", item.remark, 0
    )

    override fun dial(item: ClientItem) {
        // Read by CallReportActivity for the follow-up block; it clears them after submitting.
        val prefs = App.instance.prefs
        prefs.pendingDialClientId = item.id
        prefs.pendingDialPhone = item.phone
        super.dial(item)
    }
}
