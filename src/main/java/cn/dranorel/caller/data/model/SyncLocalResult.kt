/*
 * Sync reply: a list of local-to-server task id pairs, plus a count.
 */
package cn.dranorel.caller.data.model

data class SyncLocalResult(
    val synced: List<SyncedTask>,
    val count: Int
)
