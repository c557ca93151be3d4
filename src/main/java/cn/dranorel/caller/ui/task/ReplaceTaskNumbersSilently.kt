/*
 * Does the same two steps as replaceTaskNumbers, clearing the task's cached rows before inserting
 * the given entities; nothing here shows a message.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber

    internal suspend fun replaceTaskNumbersSilently(activity: TaskNumberActivity, entities: List<CachedTaskNumber>) {
        App.instance.database.taskNumberDao().clearTask(activity.taskId)
        App.instance.database.taskNumberDao().insertAll(entities)
    }
