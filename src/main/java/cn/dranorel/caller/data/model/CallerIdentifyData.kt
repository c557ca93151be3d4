package cn.dranorel.caller.data.model

/** 来电骚扰识别 */
data class CallerIdentifyData(
    val phone: String = "",
    val type: String = "none",
    val display: String = "",
    val company_name: String = "",
    val mark: String = "",
    val mark_count: Int = 0,
    val risk: String = "none",
    val source: String = ""
)
