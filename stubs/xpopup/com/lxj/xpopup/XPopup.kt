// Stand-in for the XPopup library, written from this app's callers only (the library is not served
// by any registry reachable here). It has just the members the app calls.
package com.lxj.xpopup

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lxj.xpopup.core.BasePopupView

class XPopup private constructor() {

    class Builder(private val context: Context) {

        /** Returns [popupView] for the caller to show. */
        fun asCustom(popupView: BasePopupView): BasePopupView = popupView

        /** A centred spinner with [title] beside it. */
        fun asLoading(title: CharSequence?): BasePopupView = LoadingPopupView(context, title)
    }

    private class LoadingPopupView(context: Context, private val title: CharSequence?) :
        BasePopupView(context) {

        override fun initPopupContent() {
            val pad = (20 * resources.displayMetrics.density).toInt()
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad, pad, pad)
            }
            row.addView(ProgressBar(context))
            if (!title.isNullOrEmpty()) {
                row.addView(TextView(context).apply {
                    text = title
                    setPadding(pad / 2, 0, 0, 0)
                })
            }
            addView(row)
        }
    }
}
