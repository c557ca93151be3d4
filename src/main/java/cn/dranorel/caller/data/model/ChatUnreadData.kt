package cn.dranorel.caller.data.model

/** 待读消息 */
data class ChatUnreadData(
    val unread: Int = 0,
    val session_id: Int = 0
)
