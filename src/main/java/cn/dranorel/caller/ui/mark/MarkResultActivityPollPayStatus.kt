/*
 * Polls the pay status for the activity's phone every two seconds while the coroutine stays
 * active, until it reports paid or thirty unpaid checks pass, then dismisses the loading popup.
 */
package cn.dranorel.caller.ui.mark

import android.widget.Toast
import cn.dranorel.caller.App
import com.lxj.xpopup.core.BasePopupView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun MarkResultActivity.pollPayStatus(loadingPopup: BasePopupView) {
    var attempts = 0
    var paid = false
    // A request that throws counts as unpaid, so it is retried after the same delay and uses up an
    // attempt.
    while (currentCoroutineContext().isActive && attempts < 30 && !paid) {
        try {
            val resp = withContext(Dispatchers.IO) {
                App.instance.apiClient.service.queryPayStatus(phone)
            }
            if (resp.isSuccess && resp.data?.paid == true) {
                paid = true
            }
        } catch (e: Exception) {
            // a failed request is retried after the delay
        }
        if (!paid) {
            kotlinx.coroutines.delay(2000)
            attempts++
        }
    }
    loadingPopup.dismiss()
    if (paid) {
        doQuery()
    } else {
        Toast.makeText(this, "支付确认超时，如已完成支付请下拉刷新", Toast.LENGTH_LONG).show()
    }
}
