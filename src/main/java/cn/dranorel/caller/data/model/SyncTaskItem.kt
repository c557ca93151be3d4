/*
 * One local task to sync, with its name, call counters, status and customer list.
 */
package cn.dranorel.caller.data.model

data class SyncTaskItem(
    val local_id: Int,
    val task_name: String,
    val total: Int,
    val called: Int,
    val connected: Int,
    val status: Int,
    val customers: List<SyncCustomerItem>
)
