/*
 * Room access to local_tasks: tasks are listed newest first, counters and status change through
 * in-place SQL updates, and synced plus serverTaskId link a local task to its server copy once
 * markSynced runs.
 */
package cn.dranorel.caller.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import cn.dranorel.caller.data.local.entity.LocalTask

@Dao
interface LocalTaskDao {

    @Insert
    suspend fun insert(task: LocalTask): Long

    @Update
    suspend fun update(task: LocalTask)

    @Query("SELECT * FROM local_tasks ORDER BY createdAt DESC")
    suspend fun getAll(): List<LocalTask>

    /** status < 3 为未结束（0待开始 1进行中 2暂停） */
    @Query("SELECT * FROM local_tasks WHERE status < 3 ORDER BY createdAt DESC")
    suspend fun getActive(): List<LocalTask>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM local_tasks WHERE id = :id")
    suspend fun getById(id: Int): LocalTask?

    @Query("SELECT * FROM local_tasks WHERE synced = 0")
    suspend fun getUnsynced(): List<LocalTask>

    /**
     * Raises calledCount as well, so calling this and incrementCalled for the same call counts
     * that call twice.
     */
    @Query("UPDATE local_tasks SET calledCount = calledCount + 1, connectedCount = connectedCount + 1 WHERE id = :id")
    suspend fun incrementConnected(id: Int)

    @Query("UPDATE local_tasks SET calledCount = calledCount + 1 WHERE id = :id")
    suspend fun incrementCalled(id: Int)

    @Query("UPDATE local_tasks SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Int, status: Int)

    /**
     * Recomputes totalCount from local_customers rows, including called and skipped ones; for
     * example, 10 customers with 3 skipped still gives 10. Run it after customers are added or
     * removed, because nothing else here updates the count.
     */
    @Query("UPDATE local_tasks SET totalCount = (SELECT COUNT(*) FROM local_customers WHERE localTaskId = :taskId) WHERE id = :taskId")
    suspend fun refreshTotalCount(taskId: Int)

    /**
     * Setting synced to 1 removes the task from getUnsynced.
     */
    @Query("UPDATE local_tasks SET synced = 1, serverTaskId = :serverTaskId WHERE id = :id")
    suspend fun markSynced(id: Int, serverTaskId: Int)

    @Query("DELETE FROM local_tasks WHERE id = :id")
    suspend fun delete(id: Int)
}
