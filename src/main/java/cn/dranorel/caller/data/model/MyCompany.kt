package cn.dranorel.caller.data.model

/**
 * 我的企业项
 */
data class MyCompany(
    val company_id: Int = 0,
    val company_name: String? = "",
    val industry: String? = "",
    val audit_state: Int = 0,
    val audit_state_text: String? = "",
    val audit_reason: String? = "",
    val create_time: Long = 0,
    val phones: List<MyCompanyPhone> = emptyList()
)
