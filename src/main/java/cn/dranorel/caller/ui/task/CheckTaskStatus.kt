/*
 * Asks the API service for the status of the activity's task.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App

    internal suspend fun checkTaskStatus(activity: TaskNumberActivity) =
        App.instance.apiClient.service.checkTaskStatus(activity.taskId)
