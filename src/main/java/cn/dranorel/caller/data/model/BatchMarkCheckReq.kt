package cn.dranorel.caller.data.model

/** 批量查询标记请求 */
data class BatchMarkCheckReq(
    val phones: List<String>
)
