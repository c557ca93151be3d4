package cn.dranorel.caller.data.model

/** 激活结果 */
data class ActivateResult(
    val already: Boolean = false,
    val pending: Boolean = false,
    val company_name: String? = "",
    val msg: String? = ""
)
