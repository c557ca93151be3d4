/*
 * Room access to local_customers, the call list of a local task. Rows are read per localTaskId in
 * createdAt order. markCalled sets status (1 by default) and markSkipped sets 2, and any non-zero
 * status drops a row out of the pending queries. Intention is edited on its own, and rows are
 * deleted one by one or all at once for a task.
 */
package cn.dranorel.caller.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import cn.dranorel.caller.data.local.entity.LocalCustomer

@Dao
interface LocalCustomerDao {

    /**
     * Returns the new row id; Room's default conflict strategy aborts on a clashing key instead of
     * replacing the row.
     */
    @Insert
    suspend fun insert(customer: LocalCustomer): Long

    @Insert
    suspend fun insertAll(customers: List<LocalCustomer>)

    @Update
    suspend fun update(customer: LocalCustomer)

    /**
     * Includes called and skipped rows; getPendingByTaskId is the same query limited to status 0.
     */
    @Query("SELECT * FROM local_customers WHERE localTaskId = :taskId ORDER BY createdAt ASC")
    suspend fun getByTaskId(taskId: Int): List<LocalCustomer>

    /** status: 0-待拨打, 1-已拨打, 2-跳过 */
    @Query("SELECT * FROM local_customers WHERE localTaskId = :taskId AND status = 0 ORDER BY createdAt ASC")
    suspend fun getPendingByTaskId(taskId: Int): List<LocalCustomer>

    @Query("SELECT COUNT(*) FROM local_customers WHERE localTaskId = :taskId AND status = 0")
    suspend fun countPendingByTaskId(taskId: Int): Int

    /**
     * Counts every row of the task whatever its status, the same figure
     * LocalTaskDao.refreshTotalCount writes into totalCount.
     */
    @Query("SELECT COUNT(*) FROM local_customers WHERE localTaskId = :taskId")
    suspend fun countByTaskId(taskId: Int): Int

    /**
     * By default this marks the row as called (status 1) and stamps lastCallTime with the current
     * time; pass status to record another outcome.
     */
    @Query("UPDATE local_customers SET status = :status, lastCallTime = :time WHERE id = :id")
    suspend fun markCalled(id: Int, status: Int = 1, time: Long = System.currentTimeMillis())

    @Query("UPDATE local_customers SET intention = :intention WHERE id = :id")
    suspend fun updateIntention(id: Int, intention: String)

    /**
     * Skipping sets status 2 but leaves lastCallTime as it was.
     */
    @Query("UPDATE local_customers SET status = 2 WHERE id = :id")
    suspend fun markSkipped(id: Int)

    /** 检查本地任务内是否存在该手机号 */
    @Query("SELECT COUNT(*) FROM local_customers WHERE localTaskId = :taskId AND phone = :phone")
    suspend fun existsInTask(taskId: Int, phone: String): Int

    @Query("DELETE FROM local_customers WHERE id = :id")
    suspend fun delete(id: Int)

    @Query("DELETE FROM local_customers WHERE localTaskId = :taskId")
    suspend fun deleteByTaskId(taskId: Int)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM local_customers WHERE id = :id")
    suspend fun getById(id: Int): LocalCustomer?
}
