package cn.dranorel.caller.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地客户实体
 */
@Entity(tableName = "local_customers")
data class LocalCustomer(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val localTaskId: Int,           // 关联本地任务ID
    val phone: String,
    val name: String = "",
    val remark: String = "",
    val intention: String = "",
    val status: Int = 0,
    val callCount: Int = 0,
    val lastCallTime: Long = 0,
    val source: String = "manual",
    val synced: Boolean = false,    // 是否已同步到服务端
    val createdAt: Long = System.currentTimeMillis()
)
