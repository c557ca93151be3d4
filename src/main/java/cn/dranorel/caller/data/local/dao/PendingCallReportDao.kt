/*
 * Room access to pending_call_reports, a queue of call results waiting to upload. Rows are read
 * oldest first for upload and are flagged uploaded by localId, by a list of ids, or by phone plus
 * callTime. cleanOld removes only rows that are both uploaded and older than a cutoff. getRecent
 * reads the whole table, so uploaded rows still appear in the history until they are cleaned.
 */
package cn.dranorel.caller.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cn.dranorel.caller.data.local.entity.PendingCallReport

@Dao
interface PendingCallReportDao {

    @Insert
    suspend fun insert(report: PendingCallReport): Long

    /**
     * Oldest first, which is the order in which the reports were created.
     */
    @Query("SELECT * FROM pending_call_reports WHERE uploaded = 0 ORDER BY createdAt ASC")
    suspend fun getUnuploaded(): List<PendingCallReport>

    @Query("UPDATE pending_call_reports SET uploaded = 1 WHERE localId = :localId")
    suspend fun markUploaded(localId: Int)

    @Query("UPDATE pending_call_reports SET uploaded = 1 WHERE localId IN (:ids)")
    suspend fun markUploadedBatch(ids: List<Int>)

    /**
     * Rows still at uploaded 0 survive regardless of age.
     */
    @Query("DELETE FROM pending_call_reports WHERE uploaded = 1 AND createdAt < :before")
    suspend fun cleanOld(before: Long)

    /**
     * Counts the same rows that getUnuploaded returns.
     */
    @Query("SELECT COUNT(*) FROM pending_call_reports WHERE uploaded = 0")
    suspend fun getUnuploadedCount(): Int

    /** 更新指定通话记录的 intention/remark/failReason/status */
    @Query("UPDATE pending_call_reports SET intention = :intention, remark = :remark, failReason = :failReason, status = :status WHERE localId = :localId")
    suspend fun updateReport(localId: Int, intention: String, remark: String, failReason: String, status: Int)

    /** 标记匹配号码与 callTime 的未上传记录为已上传 */
    @Query("UPDATE pending_call_reports SET uploaded = 1 WHERE phone = :phone AND callTime = :callTime AND uploaded = 0")
    suspend fun markUploadedByPhone(phone: String, callTime: Long)

    /** 获取最新的未上传记录 */
    @Query("SELECT * FROM pending_call_reports WHERE uploaded = 0 ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLatestUnuploaded(): PendingCallReport?

    /** 获取最近 N 条通话历史（按创建时间倒序） */
    @Query("SELECT * FROM pending_call_reports ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 50): List<PendingCallReport>
}
