package cn.dranorel.caller.data.model

/** 注销提交返回 */
data class CancelSubmitData(
    val order_id: Int = 0,
    val order_no: String? = "",
    val total: Double = 0.0,
    val discount: Double = 0.0,
    val pay_amount: Double = 0.0,
    val need_pay: Boolean = false
)
