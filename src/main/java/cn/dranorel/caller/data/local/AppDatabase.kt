/*
 * Room database holding local customers, tasks, cached task numbers, per-SIM call counts and
 * pending call reports, built lazily as one shared instance per process. Callers get it through
 * getInstance and reach each table through its DAO accessor. Because of the destructive fallback,
 * any version change without a migration wipes every table, pending reports included.
 */
package cn.dranorel.caller.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import cn.dranorel.caller.data.local.dao.LocalCustomerDao
import cn.dranorel.caller.data.local.dao.LocalTaskDao
import cn.dranorel.caller.data.local.dao.PendingCallReportDao
import cn.dranorel.caller.data.local.dao.SimCallCountDao
import cn.dranorel.caller.data.local.dao.TaskNumberDao
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.local.entity.LocalCustomer
import cn.dranorel.caller.data.local.entity.LocalTask
import cn.dranorel.caller.data.local.entity.PendingCallReport
import cn.dranorel.caller.data.local.entity.SimCallCount

/**
 * Room 数据库主入口
 */
@Database(
    entities = [LocalCustomer::class, LocalTask::class, CachedTaskNumber::class,
        SimCallCount::class, PendingCallReport::class],
    version = 9,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun localCustomerDao(): LocalCustomerDao
    abstract fun localTaskDao(): LocalTaskDao
    abstract fun taskNumberDao(): TaskNumberDao
    abstract fun simCallCountDao(): SimCallCountDao
    abstract fun pendingCallDao(): PendingCallReportDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking: the volatile read skips the lock once built, and the second
            // check inside synchronized stops two threads that both saw null from building two
            // databases; applicationContext keeps no Activity alive.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "dranorel_caller.db"
                )
                    // 版本升级时清空并重建数据库
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
