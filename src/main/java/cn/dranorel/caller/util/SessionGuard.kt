/*
 * Handles a forced sign-out once per episode: the first call clears stored login state and
 * MarkCache and stops HeartbeatService on the calling thread, then posts to the main looper. There
 * it shows a non-cancelable dialog, or, without a usable activity, a Toast and a jump to
 * LoginActivity. The handling flag drops further calls until that navigation happens.
 */
package cn.dranorel.caller.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import cn.dranorel.caller.App
import cn.dranorel.caller.service.HeartbeatService
import cn.dranorel.caller.ui.login.LoginActivity

/**
 * 集中处理强制下线通知。
 * 仅本地处理：清本地登录态 + 停心跳服务 + 跳登录页。
 * 不调用 logout 接口。
 */
object SessionGuard {

    /**
     * Volatile so that a reset made on the main thread is seen by callers on other threads.
     */
    @Volatile
    private var handling = false

    /**
     * @param code 下线原因码
     * @param msg  提示消息(非空时优先展示)
     */
    fun forceLogout(code: Int, msg: String) {
        if (handling) return          // 防止重复触发弹窗
        handling = true

        val app = App.instance
        // 1. 立即清本地登录态
        app.prefs.clearLogin()
        MarkCache.clear()
        // 2. 停心跳服务
        try { app.stopService(Intent(app, HeartbeatService::class.java)) } catch (_: Exception) {}

        // 3. 弹窗（不可取消），点击后清栈跳登录
        Handler(Looper.getMainLooper()).post {
            // code is ignored; an empty msg falls back to the default expiry text.
            val reason = reasonOf(code, msg)
            val act = app.currentActivity
            if (act == null || act.isFinishing) {
                // 无可用 Activity → Toast + 直跳登录兜底
                Toast.makeText(app, reason, Toast.LENGTH_LONG).show()
                goLogin(app)
                handling = false
                return@post
            }
            try {
                AlertDialog.Builder(act)
                    .setTitle("下线通知")
                    .setMessage(reason)
                    .setCancelable(false)
                    .setPositiveButton("重新登录") { _, _ ->
                        goLogin(act)
                        // The flag stays set while the dialog is showing, so calls that arrive
                        // meanwhile are dropped.
                        handling = false
                    }
                    .show()
            } catch (_: Exception) {
                // 弹窗失败兜底：Toast + 直跳登录
                Toast.makeText(app, reason, Toast.LENGTH_LONG).show()
                goLogin(app)
                handling = false
            }
        }
    }

    private fun reasonOf(code: Int, msg: String): String {
        return if (msg.isNotEmpty()) msg else "登录已过期，请重新登录"
    }

    private fun goLogin(ctx: Context) {
        // NEW_TASK allows starting from the application context, and CLEAR_TASK removes the
        // existing activities so Back can't reach logged-in screens.
        ctx.startActivity(Intent(ctx, LoginActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
