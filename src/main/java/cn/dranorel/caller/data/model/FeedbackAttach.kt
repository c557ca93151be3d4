/*
 * Holds one feedback attachment's metadata; every field defaults to zero or an empty string.
 */
package cn.dranorel.caller.data.model

data class FeedbackAttach(
    val id: Int = 0,
    val file_type: String = "",
    val file_name: String = "",
    val file_size: Long = 0,
    val created_at: Long = 0
)
