package cn.dranorel.caller.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 记录每张 SIM 卡每天的拨打数量 */
@Entity(tableName = "sim_call_count")
data class SimCallCount(
    @PrimaryKey val key: String,
    val slot: Int,
    val date: String,
    val count: Int
)
