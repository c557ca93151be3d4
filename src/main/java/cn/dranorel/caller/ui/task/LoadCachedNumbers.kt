/*
 * Reads all locally cached numbers for the activity's task.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App

    internal suspend fun loadCachedNumbers(activity: TaskNumberActivity) =
        App.instance.database.taskNumberDao().getAllByTaskId(activity.taskId)
