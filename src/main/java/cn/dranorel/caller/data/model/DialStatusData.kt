package cn.dranorel.caller.data.model

/**
 * 拨号状态数据
 */
data class DialStatusData(
    val status: Int = -1
)
