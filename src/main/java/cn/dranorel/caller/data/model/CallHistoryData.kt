package cn.dranorel.caller.data.model

/** 呼叫历史分页 */
data class CallHistoryData(
    val total: Int,
    val page: Int,
    val page_size: Int,
    val list: List<CallHistoryItem>
)
