/*
 * Row of the block_log table; an id of 0 lets Room assign the key on insert, and blocked_at orders
 * the BlockLogDao queries.
 */
package cn.dranorel.caller.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "block_log")
data class BlockLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val phone: String,
    val mark: String,
    val mark_count: Int,
    val risk: String,
    val blocked_at: Long,
)
