package cn.dranorel.caller.data.model

/**
 * 客户信息
 */
data class CustomerInfo(
    val id: Int,
    val phone: String,
    val name: String,
    val intention: String,
    val remark: String,
    val status: Int,
    val call_count: Int,
    val connect_count: Int,
    val last_call_time: Long
)
