/*
 * Holds a client id, follow content, an intention and a next_days count, none defaulted.
 */
package cn.dranorel.caller.data.model

data class ClientFollowReq(
    val id: Int,
    val content: String,
    val intention: String,
    val next_days: Int
)
