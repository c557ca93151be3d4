package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.NumberListData

/**
 * Requests the given page with 50 numbers per page; the mode is "dial" while the task is
 * active, otherwise "view".
 */
internal suspend fun TaskNumberActivity.fetchTaskNumbersPage(page: Int): ApiResponse<NumberListData> {
    return App.instance.apiClient.service.getTaskNumbers(
        taskId,
        page,
        50,
        if (isTaskActive()) "dial" else "view"
    )
}
