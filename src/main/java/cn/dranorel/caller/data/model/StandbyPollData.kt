/*
 * One standby poll result: has_command tells whether a dial command is waiting, and the other
 * fields carry the same values as RemoteDialCommand.
 */
package cn.dranorel.caller.data.model

data class StandbyPollData(
    val has_command: Boolean = false,   // 是否有待拨命令
    val dial_id: Int = 0,               // 命令ID
    val phone: String = "",             // 电话号码
    val customer_id: Int = 0,           // 客户ID
    val customer_name: String = "",     // 客户姓名
    val task_id: Int = 0                // 任务ID
)
