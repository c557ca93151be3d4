/*
 * Holds one task's name, status, source (default "cloud"), number counts, call time window as
 * start and end strings, retry limit and progress.
 */
package cn.dranorel.caller.data.model

data class TaskItem(
    val id: Int,
    val task_name: String,
    val status: Int,
    val source: String = "cloud",
    val total_numbers: Int,
    val my_assigned: Int,
    val my_called: Int,
    val my_connected: Int,
    val call_time_start: String,
    val call_time_end: String,
    val max_retry: Int,
    val progress: Int
)
