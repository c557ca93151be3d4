/*
 * Submits a cancellation order for the given ids and marks, then updates the activity from the
 * reply. The request runs on the IO dispatcher, and the code after it resumes on the caller's
 * dispatcher, so it must run in a main-thread coroutine. The loading popup is dismissed on every
 * path, including caught exceptions.
 */
package cn.dranorel.caller.ui.mark

import android.widget.Toast
import com.lxj.xpopup.core.BasePopupView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitCancelOrder(
    loadingPopup: BasePopupView,
    activity: MarkResultActivity,
    ids: List<Int>,
    marksMap: Map<String, String>,
) {
    try {
        val resp = withContext(Dispatchers.IO) {
            activity.cancelSubmitResp(ids, marksMap)
        }
        loadingPopup.dismiss()

        if (!resp.isSuccess || resp.data == null) {
            Toast.makeText(
                activity,
                resp.msg.ifEmpty { "提交失败，请重试" },
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        val order = resp.data
        activity.currentOrderId = order.order_id
        if (order.discount > 0) {
            val amountText = "%.2f".format(order.discount)
            activity.binding.tvOrderDiscount.text = "首单查询费抵扣 −¥$amountText"
            activity.binding.tvOrderDiscount.visibility = android.view.View.VISIBLE
        }

        // Payment is requested only when need_pay is true and pay_amount is positive. Otherwise
        // the selection is cleared and doQuery is called.
        if (order.need_pay && order.pay_amount > 0) {
            activity.showOrderPayMethodPopup(order.order_id, order.pay_amount)
        } else {
            Toast.makeText(activity, "取消订单已提交，处理中", Toast.LENGTH_LONG).show()
            activity.adapter.clearAll()
            activity.doQuery()
        }
    } catch (_: Exception) {
        loadingPopup.dismiss()
        Toast.makeText(activity, "网络错误，请重试", Toast.LENGTH_SHORT).show()
    }
}
