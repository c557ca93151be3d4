/*
 * Requests mark query data for the activity's phone from the shared API service.
 */
package cn.dranorel.caller.ui.mark

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.MarkQueryData

private suspend fun MarkResultActivity.markQueryResp(): ApiResponse<MarkQueryData> =
    App.instance.apiClient.service.markQuery(phone)
