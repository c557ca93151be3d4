/*
 * Per-call routing options passed to CallChannel.makeCall, each with a default value.
 */
package cn.dranorel.caller.service

data class CallExtras(
    val taskId: Int = 0,
    val dialMode: Int = 1,
    val simSlot: Int = 0,
    val sipTrunkId: Int = 0,
    val remoteDialId: Int = 0
)
