package cn.dranorel.caller.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 待上传的通话上报记录
 */
@Entity(tableName = "pending_call_reports")
data class PendingCallReport(
    @PrimaryKey(autoGenerate = true)
    val localId: Int = 0,
    val taskId: Int,
    val customerId: Int,
    val phone: String,
    val callTime: Long,
    val connectTime: Long,
    val duration: Int,
    val status: Int,
    val failReason: String,
    val dialMode: Int,
    val intention: String,
    val remark: String,
    val simSlot: Int,
    val deviceId: String,
    val localTaskName: String = "",
    val uploaded: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
