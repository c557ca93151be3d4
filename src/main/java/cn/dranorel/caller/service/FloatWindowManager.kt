/*
 * Keeps at most one window drawn above other apps, showing the details of the number being
 * dialled. show calls dismiss to replace any existing window, inflates the call-info layout, fills
 * its fields and hides the empty ones, then adds the view through the WindowManager of the
 * application context. It records the manager and the view only after addView succeeds. dismiss
 * removes the recorded view if there is one and clears both fields whether or not removal works.
 */
package cn.dranorel.caller.service

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.databinding.FloatCallInfoBinding

/**
 * 任务拨号浮窗：拨号时在其他应用上方显示当前号码信息
 * - [show] 显示（已有则替换），[dismiss] 关闭
 * - 需在主线程调用
 */
object FloatWindowManager {

    /**
     * Set together with floatView only after a successful addView, so the two are either both null
     * or both set.
     */
    private var windowManager: WindowManager? = null
    private var floatView: View? = null

    fun show(context: Context, number: CachedTaskNumber) {
        // Without overlay permission nothing is shown.
        if (!Settings.canDrawOverlays(context)) return
        // Removing the previous window first keeps only one on screen: show(a) followed by show(b)
        // leaves b alone.
        dismiss()

        // The application context keeps the window independent of the activity that started it.
        val appCtx = context.applicationContext
        val wm = appCtx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val binding = FloatCallInfoBinding.inflate(LayoutInflater.from(appCtx))

        // An empty displayPhone falls back to the raw phone field.
        binding.tvPhone.text = number.displayPhone.ifEmpty { number.phone }
        binding.tvCustomerName.text = number.customerName.ifEmpty { "未知客户" }
        binding.tvIntention.text = number.intention
        // Empty optional fields are set to GONE so they take no space in the card.
        binding.tvIntention.visibility = if (number.intention.isNotEmpty()) View.VISIBLE else View.GONE
        binding.tvArea.text = number.area
        binding.tvArea.visibility = if (number.area.isNotEmpty()) View.VISIBLE else View.GONE
        binding.tvRemark.text = number.remark
        binding.tvRemark.visibility = if (number.remark.isNotEmpty()) View.VISIBLE else View.GONE

        // Not focusable and not touch-modal, so the call screen underneath keeps working.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        // With MATCH_PARENT width, the card spans the full width at the top edge of the screen.
        params.gravity = Gravity.TOP

        try {
            wm.addView(binding.root, params)
            windowManager = wm
            floatView = binding.root
        } catch (e: Exception) {
            // On failure the fields stay null, as dismiss left them, so a later dismiss does
            // nothing.
            Log.e("FloatWindow", "addView failed: ${e.message}")
        }
    }

    fun dismiss() {
        try {
            // Exceptions from removeView are swallowed, and finally still clears the fields, so
            // the next show starts from a clean state.
            floatView?.let { windowManager?.removeView(it) }
        } catch (_: Exception) {
        } finally {
            floatView = null
            windowManager = null
        }
    }
}
