/*
 * Describes a company by its required id; expire_date may be null, and the other fields default to
 * blank or zero.
 */
package cn.dranorel.caller.data.model

data class CompanyInfo(
    val id: Int,
    val company_name: String = "",
    val company_code: String = "",
    val max_agents: Int = 0,
    val expire_date: String? = null,
)
