package cn.dranorel.caller.data.model

/** 坐席信息 */
data class AgentInfo(
    val id: Int,
    val username: String = "",
    val real_name: String? = null,
    val phone: String? = null
)
