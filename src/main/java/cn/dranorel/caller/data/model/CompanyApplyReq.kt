/*
 * Carries a company application request; only company_name must be given, and every other field
 * defaults to empty.
 */
package cn.dranorel.caller.data.model

data class CompanyApplyReq(
    val company_name: String,
    val industry: String = "",
    val contact_name: String = "",
    val contact_phone: String = "",
    val license_no: String = "",
    val phones: List<String> = emptyList()
)
