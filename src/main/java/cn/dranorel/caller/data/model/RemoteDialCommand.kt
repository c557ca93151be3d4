/*
 * One remote dial command: dial_id and phone are required, the rest default to zero or empty.
 */
package cn.dranorel.caller.data.model

data class RemoteDialCommand(
    val dial_id: Int,               // 命令ID
    val phone: String,              // 电话号码
    val customer_id: Int = 0,       // 客户ID
    val customer_name: String = "", // 客户姓名
    val task_id: Int = 0            // 任务ID
)
