/*
 * Status report whose security-risk text defaults to empty and whose root flag defaults to false.
 */
package cn.dranorel.caller.data.model

data class HeartbeatRequest(
    val status: String,
    val security_risks: String = "",
    val is_rooted: Boolean = false
)
