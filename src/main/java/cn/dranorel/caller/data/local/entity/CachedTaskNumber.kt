package cn.dranorel.caller.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地缓存任务号码
 */
@Entity(tableName = "cached_task_numbers")
data class CachedTaskNumber(
    @PrimaryKey val id: Int,
    val taskId: Int,
    val customerId: Int,
    val phone: String,
    val displayPhone: String,
    val customerName: String,
    val intention: String,
    val area: String,
    val remark: String,
    val retryCount: Int,
    val status: Int = 0,
    val cachedAt: Long = System.currentTimeMillis(),
)
