/*
 * Holds one number entry in a task: its phone and display_phone, customer details and retry count.
 */
package cn.dranorel.caller.data.model

data class TaskNumberItem(
    val id: Int,
    val customer_id: Int,
    val phone: String,
    val display_phone: String,
    val customer_name: String,
    val intention: String,
    val area: String,
    val remark: String,
    val retry_count: Int
)
