/*
 * Pairs a required server_time, which has no default, with an optional remote_dial command that
 * defaults to null.
 */
package cn.dranorel.caller.data.model

data class HeartbeatData(
    val server_time: Long,
    val remote_dial: RemoteDialCommand? = null
)
