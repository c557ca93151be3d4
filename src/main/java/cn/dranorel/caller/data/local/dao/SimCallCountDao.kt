/*
 * Per-SIM daily call tallies: get reads a slot's row for a date string, upsert writes it back
 * whole, and cleanOld drops earlier dates.
 */
package cn.dranorel.caller.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cn.dranorel.caller.data.local.entity.SimCallCount

/**
 * SIM 按日拨打统计 DAO
 */
@Dao
interface SimCallCountDao {

    @Query("SELECT * FROM sim_call_count WHERE slot = :slot AND date = :date LIMIT 1")
    suspend fun get(slot: Int, date: String): SimCallCount?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: SimCallCount)

    /**
     * Dates compare as strings, so this needs a year-first, fixed-width date format.
     */
    @Query("DELETE FROM sim_call_count WHERE date < :beforeDate")
    suspend fun cleanOld(beforeDate: String)
}
