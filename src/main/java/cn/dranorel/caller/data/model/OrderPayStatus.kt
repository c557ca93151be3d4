package cn.dranorel.caller.data.model

/**
 * A default-built instance reads as unpaid, with state and pay_time zero.
 */
data class OrderPayStatus(
    val paid: Boolean = false,
    val state: Int = 0,
    val state_text: String? = "",
    val pay_time: Long = 0
)
