package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.NumberListData
import kotlin.jvm.internal.Ref

/**
 * Requests page page.element with 50 numbers per page; the mode is "dial" while the task is
 * active, otherwise "view".
 */
internal suspend fun TaskNumberActivity.fetchTaskNumbersPage(page: Ref.IntRef): ApiResponse<NumberListData> {
    return App.instance.apiClient.service.getTaskNumbers(
        taskId,
        page.element,
        50,
        if (isTaskActive()) "dial" else "view"
    )
}
