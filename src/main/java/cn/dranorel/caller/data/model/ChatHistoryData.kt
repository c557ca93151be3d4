/*
 * Pairs a session id with its message list, defaulting to zero and an empty list.
 */
package cn.dranorel.caller.data.model

data class ChatHistoryData(
    val session_id: Int = 0,
    val list: List<ChatMsg> = emptyList()
)
