/*
 * Holds a task's status, a stop flag and called and total counts, each with a default.
 */
package cn.dranorel.caller.data.model

data class TaskStatusData(
    val task_status: Int = 1,
    val should_stop: Boolean = false,
    val called: Int = 0,
    val total: Int = 0
)
