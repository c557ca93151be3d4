/*
 * Every field has a default, so a no-argument instance holds id 0 and empty strings.
 */
package cn.dranorel.caller.data.model

data class InterceptCategory(
    val id: Int = 0,
    val name: String = "",
    val code: String = ""
)
