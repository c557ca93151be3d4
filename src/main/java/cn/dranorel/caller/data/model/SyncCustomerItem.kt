/*
 * One customer inside a task being synced, with phone, name and status code.
 */
package cn.dranorel.caller.data.model

data class SyncCustomerItem(
    val phone: String,
    val name: String,
    val status: Int
)
