/*
 * Holds a company's code, name and status as an option, with no defaults, so all three must be
 * given.
 */
package cn.dranorel.caller.data.model

data class CompanyOption(
    val company_code: String,
    val company_name: String,
    val company_status: Int,
)
