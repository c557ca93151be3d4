/*
 * Describes one reply on a feedback entry, with the sender kind kept as a free-form from_type
 * string.
 */
package cn.dranorel.caller.data.model

data class FeedbackReply(
    val id: Int = 0,
    val from_type: String = "",
    val content: String = "",
    val created_at: Long = 0,
    val created_time: String = ""
)
