package cn.dranorel.caller.data.model

/** 正在外呼的任务 */
data class ActiveTask(
    val id: Int = 0,
    val task_name: String,
    val assigned: Int,
    val called: Int,
    val progress: Int
)
