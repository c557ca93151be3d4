/*
 * Replaces the task's local number cache, clearing its rows first so that old rows of this task do
 * not stay beside the new ones.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber

    internal suspend fun replaceTaskNumbers(activity: TaskNumberActivity, entities: List<CachedTaskNumber>) {
        App.instance.database.taskNumberDao().clearTask(activity.taskId)
        App.instance.database.taskNumberDao().insertAll(entities)
    }
