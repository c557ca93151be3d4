/*
 * Runs one auto-dial tick: it does nothing once auto-dial is off, stops auto-dial with a toast
 * when no pending number is left, and otherwise launches the next step.
 */
package cn.dranorel.caller.ui.task

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

    class AutoDialRunnable(private val activity: TaskNumberActivity) : Runnable {
        override fun run() {
            if (!activity.isAutoDialing) return

            val next = activity.findNextPendingNumber()
            if (next == null) {
                activity.stopAutoDial()
                Toast.makeText(activity, "所有号码已拨完", Toast.LENGTH_SHORT).show()
                return
            }

            activity.lifecycleScope.launch {
                autoDialStep(activity, next)
            }
        }
    }
