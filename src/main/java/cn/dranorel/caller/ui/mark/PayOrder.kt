/*
 * Requests payment for an order with the chosen method, running orderPay on the IO dispatcher and
 * dismissing the loading popup once it returns. If the order needs no payment, the list is
 * refreshed. A url or form pay type with non-empty content opens PayWebViewActivity through
 * orderPayLauncher. Every other outcome ends in a toast.
 */
package cn.dranorel.caller.ui.mark

import android.content.Intent
import android.widget.Toast

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.OrderPayReq

import com.lxj.xpopup.core.BasePopupView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 取消订单发起支付 */
internal suspend fun MarkResultActivity.payOrder(
    loadingPopup: BasePopupView,
    orderId: Int,
    method: String,
) {
    try {
        val resp = withContext(Dispatchers.IO) {
            App.instance.apiClient.service.orderPay(OrderPayReq(orderId, method))
        }
        // The popup is dismissed here after the call returns, and again in the catch block, so a
        // failed request does not leave it showing.
        loadingPopup.dismiss()

        if (resp.isSuccess && resp.data != null) {
            val orderPayInfo = resp.data
            if (!orderPayInfo.need_pay) {
                Toast.makeText(this, "取消订单已支付，处理中", Toast.LENGTH_LONG).show()
                // When need_pay is false, the adapter is cleared before doQuery runs again.
                adapter.clearAll()
                doQuery()
                return
            }
            // Matching the pay type is not enough: the url or the html must also be non-empty, or
            // the fallback toast is shown.
            if (orderPayInfo.pay_type == "url" && !orderPayInfo.pay_url.isNullOrEmpty()) {
                val payIntent = Intent(this, PayWebViewActivity::class.java)
                payIntent.putExtra("pay_type", "url")
                payIntent.putExtra("pay_url", orderPayInfo.pay_url)
                payIntent.putExtra("title", "微信支付")
                orderPayLauncher.launch(payIntent)
            } else if (orderPayInfo.pay_type == "form" && !orderPayInfo.form_html.isNullOrEmpty()) {
                val payIntent = Intent(this, PayWebViewActivity::class.java)
                payIntent.putExtra("pay_type", "form")
                payIntent.putExtra("form_html", orderPayInfo.form_html)
                payIntent.putExtra("title", "支付宝支付")
                orderPayLauncher.launch(payIntent)
            } else {
                Toast.makeText(this, "支付参数异常，请重试", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Shows the server message when there is one, with a fixed fallback when it is empty.
            Toast.makeText(this, resp.msg.ifEmpty { "发起支付失败" }, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        loadingPopup.dismiss()
        Toast.makeText(this, "网络错误，请重试", Toast.LENGTH_SHORT).show()
    }
}
