/*
 * Holds a phone lookup result; its strings are nullable, type defaults to "none" and mark_count to
 * 0.
 */
package cn.dranorel.caller.data.model

data class YellowQueryData(
    val phone: String? = "",
    val type: String? = "none",
    val display: String? = "",
    val company_name: String? = "",
    val mark: String? = "",
    val mark_count: Int = 0
)
