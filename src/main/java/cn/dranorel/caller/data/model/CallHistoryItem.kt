package cn.dranorel.caller.data.model

/** 呼叫历史条目 */
data class CallHistoryItem(
    val id: Int,
    val phone: String,
    val customer_name: String,
    val call_time: Long,
    val duration: Int,
    val status: Int,
    val fail_reason: String,
    val intention: String,
    val remark: String,
    val dial_mode: Int
)
