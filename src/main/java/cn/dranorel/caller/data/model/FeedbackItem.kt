/*
 * Summarizes one feedback entry for listing. Status starts as "pending" while every other field
 * defaults to zero or empty, so calling the constructor with no arguments yields a pending item.
 */
package cn.dranorel.caller.data.model

data class FeedbackItem(
    val id: Int = 0,
    val type: String = "",
    val title: String = "",
    val status: String = "pending",
    val source: String = "",
    val created_at: Long = 0,
    val updated_at: Long = 0,
    val created_time: String = "",
    val reply_count: Int = 0
)
