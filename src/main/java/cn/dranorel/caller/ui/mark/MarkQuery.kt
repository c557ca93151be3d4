/*
 * Fetches mark query data for the activity's phone through the shared app API service.
 */
package cn.dranorel.caller.ui.mark

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.MarkQueryData

internal suspend fun MarkResultActivity.requestMarkQuery(): ApiResponse<MarkQueryData> {
    return App.instance.apiClient.service.markQuery(phone)
}
