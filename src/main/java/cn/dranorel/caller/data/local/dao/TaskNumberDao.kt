/*
 * Room cache of a task's numbers in cached_task_numbers, read in id order, where status 0 marks a
 * number still to dial. insertAll replaces any row that shares an id, so reloading a task
 * overwrites the earlier copies, including their status.
 */
package cn.dranorel.caller.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cn.dranorel.caller.data.local.entity.CachedTaskNumber

@Dao
interface TaskNumberDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(numbers: List<CachedTaskNumber>)

    @Query("SELECT * FROM cached_task_numbers WHERE taskId = :taskId ORDER BY id ASC")
    suspend fun getAllByTaskId(taskId: Int): List<CachedTaskNumber>

    @Query("SELECT * FROM cached_task_numbers WHERE taskId = :taskId AND status = 0 ORDER BY id ASC")
    suspend fun getPendingNumbers(taskId: Int): List<CachedTaskNumber>

    /**
     * Any non-zero status drops the row out of getPendingNumbers and getPendingCount.
     */
    @Query("UPDATE cached_task_numbers SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Int, status: Int)

    @Query("DELETE FROM cached_task_numbers WHERE taskId = :taskId")
    suspend fun clearTask(taskId: Int)

    @Query("DELETE FROM cached_task_numbers")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM cached_task_numbers WHERE taskId = :taskId AND status = 0")
    suspend fun getPendingCount(taskId: Int): Int

    /**
     * Counts rows of any status, pending or not.
     */
    @Query("SELECT COUNT(*) FROM cached_task_numbers WHERE taskId = :taskId")
    suspend fun getTotalCount(taskId: Int): Int
}
