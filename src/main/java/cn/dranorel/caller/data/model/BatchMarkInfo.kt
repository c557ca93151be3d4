package cn.dranorel.caller.data.model

/** 批量查询标记响应（每条） */
data class BatchMarkInfo(
    val mark: String = "",
    val mark_count: Int = 0,
    val risk: String = "none",
    val type: String = "none",
    val level: Int = 0,
    val category: String? = null
)
