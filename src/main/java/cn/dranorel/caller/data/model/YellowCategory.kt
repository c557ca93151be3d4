/*
 * Holds one category's id, name and code; is_fraud is an Int defaulting to 0.
 */
package cn.dranorel.caller.data.model

data class YellowCategory(
    val id: Int = 0,
    val name: String = "",
    val code: String = "",
    val is_fraud: Int = 0
)
