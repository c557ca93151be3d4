// Stand-in for the XPopup library, written from this app's callers only (the library is not served
// by any registry reachable here). It has just the members the app calls.
package com.lxj.xpopup.core

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window

/**
 * A popup shown at the bottom of the screen, full width, with the layout [getImplLayoutId].
 */
abstract class BottomPopupView(context: Context) : BasePopupView(context) {

    protected abstract fun getImplLayoutId(): Int

    override fun initPopupContent() {
        LayoutInflater.from(context).inflate(getImplLayoutId(), this, true)
    }

    override fun setupWindow(window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
