package cn.dranorel.caller.data.model

/**
 * 客户线索条目
 */
data class CustomerLeadItem(
    val id: Int = 0,
    val phone: String = "",
    val name: String = "",
    val intention: String = "",
    val remark: String = "",
    val status: Int = 0,
    val call_count: Int = 0,
    val last_call_time: Long = 0L
)
