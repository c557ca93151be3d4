/*
 * A bottom popup that shows price with two decimals and lets the user pick a payment method. Each
 * method button dismisses the popup and then passes its fixed key to onSelect. The cancel button
 * only dismisses, without calling onSelect.
 */
package cn.dranorel.caller.ui.mark

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import cn.dranorel.caller.R
import com.lxj.xpopup.core.BottomPopupView

class PayMethodPopup(
    context: Context,
    private val price: Double,
    private val onSelect: (method: String) -> Unit,
) : BottomPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.layout_pay_method_popup

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_pay_amount).text =
            "支付金额：¥${"%.2f".format(price)}"

        findViewById<LinearLayout>(R.id.btn_pay_wechat).setOnClickListener {
            dismiss()
            onSelect("wxpay")
        }
        findViewById<LinearLayout>(R.id.btn_pay_alipay).setOnClickListener {
            dismiss()
            onSelect("alipay")
        }
        findViewById<TextView>(R.id.btn_pay_cancel).setOnClickListener {
            dismiss()
        }
    }
}
