/*
 * Holds a member's link to one company: ids, name, code and role.
 */
package cn.dranorel.caller.data.model

data class MemberCompany(
    val company_id: Int = 0,
    val company_name: String? = "",
    val company_code: String? = "",
    val agent_id: Int = 0,
    val role: String? = "",
)
