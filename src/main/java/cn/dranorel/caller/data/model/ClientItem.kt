package cn.dranorel.caller.data.model

/** 客户项 */
data class ClientItem(
    val id: Int = 0,
    val phone: String = "",
    val name: String = "",
    val intention: String = "",
    val remark: String = "",
    val is_mine: Boolean = false,
    val become_at: Long = 0,
    val last_follow_time: Long = 0,
    val next_follow_time: Long = 0
)
