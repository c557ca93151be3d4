/*
 * Holds order payment status and gives MarkResultActivity a way to fetch it.
 */
package cn.dranorel.caller.data.model

import cn.dranorel.caller.App
import cn.dranorel.caller.ui.mark.MarkResultActivity

data class OrderPayStatus(
    val paid: Boolean = false,
    val state: Int = 0,
    val state_text: String? = "",
    val pay_time: Long = 0
)

/**
 * Forwards orderId to the App-wide service unchanged.
 */
internal suspend fun MarkResultActivity.requestOrderPayStatus(orderId: Int): ApiResponse<OrderPayStatus> {
    return App.instance.apiClient.service.orderPayStatus(orderId)
}
