// Stand-in for the XPopup library, written from this app's callers only (the library is not served
// by any registry reachable here). It has just the members the app calls.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.FrameLayout

/**
 * A popup: this view is the content of a [Dialog] created on the first [show].
 */
abstract class BasePopupView(context: Context) : FrameLayout(context) {

    private var dialog: Dialog? = null

    /** Adds the popup's content to this view; runs once, before [onCreate]. */
    protected abstract fun initPopupContent()

    /** Sets up the dialog window (placement, size, background). */
    protected open fun setupWindow(window: Window) {}

    /** Called once after the content is added, so findViewById finds its views. */
    protected open fun onCreate() {}

    fun show(): BasePopupView {
        val d = dialog ?: Dialog(context).also {
            initPopupContent()
            onCreate()
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(this)
            it.window?.let { w -> setupWindow(w) }
            dialog = it
        }
        d.show()
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
