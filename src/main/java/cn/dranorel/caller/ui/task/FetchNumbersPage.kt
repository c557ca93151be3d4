/*
 * Fetches one page of 50 task numbers, using "dial" mode while the task is active and "view"
 * otherwise.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App

    internal suspend fun fetchNumbersPage(activity: TaskNumberActivity, page: Int) =
        App.instance.apiClient.service.getTaskNumbers(activity.taskId, page, 50, if (activity.isTaskActive()) "dial" else "view")
