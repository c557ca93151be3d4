/*
 * Pairs a task's local_id with its server_task_id after syncing.
 */
package cn.dranorel.caller.data.model

data class SyncedTask(
    val local_id: Int,
    val server_task_id: Int
)
