/*
 * Requests payment to query the activity's phone with the chosen method, running queryPay on the
 * IO dispatcher and dismissing the loading popup once it returns. An already_paid response reruns
 * doQuery. A url or form pay type with non-empty content opens PayWebViewActivity through
 * payLauncher. Every other case ends in a toast.
 */
package cn.dranorel.caller.ui.mark

import android.content.Intent
import android.widget.Toast

import cn.dranorel.caller.App
import cn.dranorel.caller.data.model.QueryPayReq

import com.lxj.xpopup.core.BasePopupView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 发起查询支付 */
internal suspend fun MarkResultActivity.queryPay(
    loadingPopup: BasePopupView,
    method: String,
) {
    try {
        val resp = withContext(Dispatchers.IO) {
            App.instance.apiClient.service.queryPay(QueryPayReq(phone, method))
        }
        loadingPopup.dismiss()

        if (resp.isSuccess && resp.data != null) {
            val payInfo = resp.data
            if (payInfo.already_paid) {
                // 已支付，刷新页面
                doQuery()
                return
            }
            if (payInfo.pay_type == "url" && !payInfo.pay_url.isNullOrEmpty()) {
                val payIntent = Intent(this, PayWebViewActivity::class.java)
                payIntent.putExtra("pay_type", "url")
                payIntent.putExtra("pay_url", payInfo.pay_url)
                payIntent.putExtra("title", "微信支付")
                // The extras match payOrder's, but the result comes back to payLauncher rather
                // than orderPayLauncher.
                payLauncher.launch(payIntent)
            } else if (payInfo.pay_type == "form" && !payInfo.form_html.isNullOrEmpty()) {
                val payIntent = Intent(this, PayWebViewActivity::class.java)
                payIntent.putExtra("pay_type", "form")
                payIntent.putExtra("form_html", payInfo.form_html)
                payIntent.putExtra("title", "支付宝支付")
                payLauncher.launch(payIntent)
            } else {
                Toast.makeText(this, "支付参数异常，请重试", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, resp.msg.ifEmpty { "发起支付失败" }, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception, including one from the request, dismisses the popup and shows a generic
        // network error toast.
        loadingPopup.dismiss()
        Toast.makeText(this, "网络错误，请重试", Toast.LENGTH_SHORT).show()
    }
}
