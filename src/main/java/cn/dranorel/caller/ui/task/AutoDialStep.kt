/*
 * Runs one auto-dial step. It first asks the server, on the IO dispatcher, whether the task should
 * stop; if so, it ends auto-dial and shows a toast matching the task status. Otherwise it dials
 * the number, either directly or through a preview dialog, depending on the saved dial mode.
 */
package cn.dranorel.caller.ui.task

import android.widget.Toast
import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun autoDialStep(activity: TaskNumberActivity, nextNumber: CachedTaskNumber) {
        try {
            val statusResp = withContext(Dispatchers.IO) {
                checkTaskStatus(activity)
            }
            // Auto-dial stops only when the response succeeded and should_stop is true; for
            // example, task_status 3 stops with the completed message.
            if (statusResp.isSuccess && statusResp.data?.should_stop == true) {
                activity.stopAutoDial()
                val msg = when (statusResp.data.task_status) {
                    2 -> "任务已暂停，自动拨号停止"
                    3 -> "任务已完成"
                    4 -> "任务已终止"
                    else -> "任务已停止"
                }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                return
            }
        } catch (e: CancellationException) {
            // The screen was destroyed during the check: nothing is dialed or shown.
            throw e
        } catch (e: Exception) {
            // 轮询失败不影响拨号继续
        }

        // Any mode other than "preview" dials at once, and a failed status check also reaches this
        // point.
        val mode = App.instance.prefs.dialMode
        if (mode == "preview") {
            activity.showPreviewDialog(nextNumber)
        } else {
            activity.dialNumber(nextNumber)
        }
    }
