/*
 * Holds one line of an order: its platform, price and state, its refund figures, and its finish
 * time or failure reason.
 */
package cn.dranorel.caller.data.model

/**
 * The defaults give zero numbers and empty strings, so an instance can be built with no arguments.
 */
data class OrderDetailItem(
    val item_id: Int = 0,
    val platform_id: Int = 0,
    val platform_name: String? = "",
    val platform_icon: String? = "",
    val mark_name: String? = "",
    val price: Double = 0.0,
    val state: Int = 0,
    val state_text: String? = "",
    val refund_state: Int = 0,
    val refund_state_text: String? = "",
    val refund_amount: Double = 0.0,
    val refund_time: Long = 0,
    val finish_time: Long = 0,
    val fail_reason: String? = ""
)
