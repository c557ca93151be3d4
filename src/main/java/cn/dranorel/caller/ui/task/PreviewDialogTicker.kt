/*
 * Counts the preview dialog down once per second: each run decrements remaining, then either
 * redraws and reposts itself or, at zero, closes the dialog and dials.
 */
package cn.dranorel.caller.ui.task

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import kotlinx.coroutines.launch

// Counts down once per second in the preview dialog, then dials the number.
class PreviewDialogTicker internal constructor(
    private var remaining: Int,
    private val dialog: AlertDialog,
    private val activity: TaskNumberActivity,
    private val info: String,
    private val number: CachedTaskNumber
) : Runnable {
    override fun run() {
        // Starting at 3, runs show 2, then 1, and the third run dials.
        remaining--
        if (remaining <= 0) {
            dialog.dismiss()
            activity.lifecycleScope.launch {
                activity.dialNumberFromPreview(number)
            }
        } else {
            // Drops info's last line and puts the seconds left in its place.
            dialog.setMessage(info.substringBeforeLast("\n") + "\n$remaining 秒后自动拨出…")
            activity.autoDialHandler.postDelayed(this, 1000)
        }
    }
}
