package cn.dranorel.caller.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地任务实体
 */
@Entity(tableName = "local_tasks")
data class LocalTask(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val taskName: String,
    val totalCount: Int = 0,
    val calledCount: Int = 0,
    val connectedCount: Int = 0,
    val status: Int = 0,
    val synced: Boolean = false,    // 是否已同步到服务端
    val serverTaskId: Int = 0,      // 服务端任务ID
    val createdAt: Long = System.currentTimeMillis()
)
