/*
 * Reads the locally cached numbers stored under the activity's taskId through the task number DAO.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber

internal suspend fun TaskNumberActivity.loadCachedTaskNumbers(): List<CachedTaskNumber> {
    return App.instance.database.taskNumberDao().getAllByTaskId(taskId)
}
