/*
 * Request that carries local tasks, each as a SyncTaskItem, for syncing.
 */
package cn.dranorel.caller.data.model

data class SyncLocalRequest(
    val tasks: List<SyncTaskItem>
)
