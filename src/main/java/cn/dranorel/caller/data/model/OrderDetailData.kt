/*
 * Holds one order's prices, state and timestamps, together with its OrderDetailItem entries.
 */
package cn.dranorel.caller.data.model

/**
 * Every field has a default, so the class can be built with no arguments; the nullable strings
 * start empty rather than null.
 */
data class OrderDetailData(
    val order_id: Int = 0,
    val order_no: String? = "",
    val query_mobile: String? = "",
    val total_price: Double = 0.0,
    val discount: Double = 0.0,
    val pay_price: Double = 0.0,
    val state: Int = 0,
    val state_text: String? = "",
    val create_time: Long = 0,
    val pay_time: Long = 0,
    val source: String? = "",
    val customer_type: String? = "",
    val items: List<OrderDetailItem> = emptyList()
)
