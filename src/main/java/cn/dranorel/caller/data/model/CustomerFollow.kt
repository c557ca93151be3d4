/*
 * Records one follow entry with its content, intention, agent name and creation time, all of them
 * required.
 */
package cn.dranorel.caller.data.model

data class CustomerFollow(
    val id: Int,
    val content: String,
    val intention: String,
    val agent_name: String,
    val created_at: Long
)
