/*
 * Room access to block_log: entries are inserted singly, read newest first by blocked_at, counted,
 * and either pruned to the newest rows or wiped.
 */
package cn.dranorel.caller.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cn.dranorel.caller.data.local.entity.BlockLogEntity

@Dao
interface BlockLogDao {

    @Insert
    suspend fun insert(entry: BlockLogEntity)

    @Query("SELECT * FROM block_log ORDER BY blocked_at DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 50): List<BlockLogEntity>

    /**
     * With the default keep of 200 and 250 rows stored, the 50 with the oldest blocked_at are
     * deleted; with 200 or fewer, nothing goes.
     */
    @Query("DELETE FROM block_log WHERE id NOT IN (SELECT id FROM block_log ORDER BY blocked_at DESC LIMIT :keep)")
    suspend fun trim(keep: Int = 200)

    @Query("SELECT COUNT(*) FROM block_log")
    suspend fun count(): Int

    @Query("DELETE FROM block_log")
    suspend fun clearAll()
}
