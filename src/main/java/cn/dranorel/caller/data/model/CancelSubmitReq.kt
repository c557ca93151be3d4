/*
 * Holds a mobile number, a list of platform ids and string marks, which default to an empty map.
 */
package cn.dranorel.caller.data.model

data class CancelSubmitReq(
    val mobile: String,
    val platform_ids: List<Int>,
    val marks: Map<String, String> = emptyMap()
)
