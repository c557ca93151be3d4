/*
 * Polls one order's pay status every two seconds while the coroutine stays active, until it
 * reports paid or thirty unpaid checks pass. It then closes the loading popup and shows a toast
 * for the outcome.
 */
package cn.dranorel.caller.ui.mark

import android.widget.Toast
import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.requestOrderPayStatus
import com.lxj.xpopup.core.BasePopupView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun MarkResultActivity.pollOrderPayStatus(
    loadingPopup: BasePopupView,
    orderId: Int
) {
    var attempts = 0
    var paid = false
    // Each unpaid check waits 2000 ms, so the loop gives up after about 60 seconds.
    while (currentCoroutineContext().isActive && attempts < 30 && !paid) {
        try {
            val resp = withContext(Dispatchers.IO) {
                requestOrderPayStatus(orderId)
            }
            // Only a successful response whose data says paid stops the loop, and a null data
            // counts as unpaid.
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
        Toast.makeText(this, "取消订单已支付，处理中", Toast.LENGTH_LONG).show()
        // Once paid, the adapter is cleared before doQuery is called.
        adapter.clearAll()
        doQuery()
    } else {
        Toast.makeText(this, "支付确认超时，如已完成支付请下拉刷新", Toast.LENGTH_LONG).show()
    }
}
