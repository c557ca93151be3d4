/*
 * Separate Room database in the file guard.db that holds only block log entries, shared as one
 * lazily built instance per process through getInstance.
 */
package cn.dranorel.caller.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import cn.dranorel.caller.data.local.dao.BlockLogDao
import cn.dranorel.caller.data.local.entity.BlockLogEntity

@Database(
    entities = [BlockLogEntity::class],
    version = 1,
    exportSchema = false
)
abstract class GuardDatabase : RoomDatabase() {

    abstract fun blockLogDao(): BlockLogDao

    companion object {
        @Volatile
        private var INSTANCE: GuardDatabase? = null

        fun getInstance(context: Context): GuardDatabase {
            return INSTANCE ?: synchronized(this) {
                // No destructive fallback is set here, so raising the version without adding a
                // migration makes Room throw when the database is opened.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    GuardDatabase::class.java,
                    "guard.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
