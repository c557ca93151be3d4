/*
 * Records one customer call; every field is required, and call_time is held as a Long.
 */
package cn.dranorel.caller.data.model

data class CustomerCallLog(
    val id: Int,
    val call_time: Long,
    val duration: Int,
    val status: Int,
    val fail_reason: String,
    val intention: String,
    val remark: String
)
