/*
 * Pay response holder: need_pay defaults false, strings empty, pay_amount zero.
 */
package cn.dranorel.caller.data.model

data class OrderPayData(
    val need_pay: Boolean = false,
    val pay_type: String? = "",
    val pay_url: String? = "",
    val form_html: String? = "",
    val order_no: String? = "",
    val pay_amount: Double = 0.0
)
