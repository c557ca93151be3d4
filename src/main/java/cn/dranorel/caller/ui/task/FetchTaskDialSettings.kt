/*
 * Fetches dial settings for the activity's taskId from the API service and returns the response
 * unchanged.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.TaskDialSettings

internal suspend fun TaskNumberActivity.fetchTaskDialSettings(): ApiResponse<TaskDialSettings> {
    return App.instance.apiClient.service.getTaskDialSettings(taskId)
}
