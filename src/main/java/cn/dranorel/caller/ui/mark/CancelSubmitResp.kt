/*
 * Sends the activity's phone with the given ids and marks map as one cancel-submit request and
 * returns the service's response as is.
 */
package cn.dranorel.caller.ui.mark

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.CancelSubmitData
import cn.dranorel.caller.data.model.CancelSubmitReq

internal suspend fun MarkResultActivity.cancelSubmitResp(
    ids: List<Int>,
    marksMap: Map<String, String>
): ApiResponse<CancelSubmitData> =
    App.instance.apiClient.service.cancelSubmit(
        CancelSubmitReq(phone, ids, marksMap)
    )
