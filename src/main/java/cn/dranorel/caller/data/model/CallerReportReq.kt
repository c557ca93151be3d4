package cn.dranorel.caller.data.model

/** 骚扰举报请求 */
data class CallerReportReq(
    val phone: String,
    val mark_type_id: Int,
    val note: String = "",
    val source: String = "app_member"
)
