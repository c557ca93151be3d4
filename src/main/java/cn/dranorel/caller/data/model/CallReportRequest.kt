package cn.dranorel.caller.data.model

/** 通话日志上报请求 */
data class CallReportRequest(
    val task_id: Int,
    val customer_id: Int,
    val phone: String,
    val call_time: Long,
    val connect_time: Long,
    val duration: Int,
    val status: Int,
    val fail_reason: String = "none",
    val dial_mode: Int = 1,
    val intention: String = "",
    val remark: String = "",
    val sim_slot: Int = 0,
    val device_id: String = "",
    val local_task_name: String = "",
    val customer_name_update: String = ""
)
