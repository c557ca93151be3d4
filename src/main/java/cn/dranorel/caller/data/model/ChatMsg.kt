package cn.dranorel.caller.data.model

/** 聊天消息 */
data class ChatMsg(
    val id: Long = 0,
    val session_id: Int = 0,
    val from_type: Int = 1,
    val msg_type: Int = 1,
    val content: String? = "",
    val duration: Int = 0,
    val create_time: Long = 0,
    val extra: String? = ""
)
