/*
 * Pay response with an extra already_paid flag; booleans default false, strings empty, amount
 * zero.
 */
package cn.dranorel.caller.data.model

data class QueryPayData(
    val already_paid: Boolean = false,
    val need_pay: Boolean = false,
    val pay_type: String? = "",
    val pay_url: String? = "",
    val form_html: String? = "",
    val order_no: String? = "",
    val pay_amount: Double = 0.0
)
