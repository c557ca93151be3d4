package cn.dranorel.caller.data.model

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.OrderPayStatus

/**
 * Returns the raw response. Nothing is caught here; the caller handles errors and threading.
 */
internal suspend fun MarkResultActivity.requestOrderPayStatus(orderId: Int): ApiResponse<OrderPayStatus> {
    return App.instance.apiClient.service.orderPayStatus(orderId)
}
