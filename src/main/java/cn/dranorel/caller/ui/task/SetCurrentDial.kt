/*
 * Reports the number now being dialed to the server, as a map of task id, number id and phone.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber

    internal suspend fun setCurrentDial(activity: TaskNumberActivity, number: CachedTaskNumber) =
        App.instance.apiClient.service.setCurrentDial(
            mapOf("task_id" to activity.taskId, "task_number_id" to number.id, "phone" to number.phone)
        )
