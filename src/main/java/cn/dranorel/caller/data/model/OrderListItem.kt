/*
 * Holds one order row; every number defaults to zero and every nullable string to empty.
 */
package cn.dranorel.caller.data.model

data class OrderListItem(
    val order_id: Int = 0,
    val order_no: String? = "",
    val query_mobile: String? = "",
    val total_price: Double = 0.0,
    val discount: Double = 0.0,
    val pay_price: Double = 0.0,
    val state: Int = 0,
    val state_text: String? = "",
    val platform_count: Int = 0,
    val create_time: Long = 0
)
