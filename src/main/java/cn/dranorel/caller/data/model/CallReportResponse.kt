package cn.dranorel.caller.data.model

/** 通话日志上报响应 */
data class CallReportResponse(
    val call_log_id: Int
)
