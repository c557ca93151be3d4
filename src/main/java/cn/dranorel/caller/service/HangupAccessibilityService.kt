/*
 * Accessibility service that, while connected, exposes itself through a static reference so other
 * code can ask it to press a hang-up button on screen. instance is set on connect and cleared on
 * unbind and on destroy. tryHangup returns false when no service is connected or the search
 * throws. The search tries each keyword in order and, for each matching node, climbs to the
 * nearest clickable ancestor and clicks it. The first click the framework accepts ends the search.
 */
package cn.dranorel.caller.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 无障碍挂断：API 28 以下最后的挂断兜底
 * 服务连接期间，在当前窗口中查找挂断按钮并点击
 */
class HangupAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    /**
     * Events are not used. The service acts only when tryHangup calls it.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /** 在当前窗口查找挂断按钮并点击 */
    private fun clickHangupButton(): Boolean {
        val root = rootInActiveWindow ?: return false
        // findAccessibilityNodeInfosByText matches text and content description, ignoring case.
        for (keyword in HANGUP_KEYWORDS) {
            for (node in root.findAccessibilityNodeInfosByText(keyword)) {
                var target: AccessibilityNodeInfo? = node
                // The label is often on a child of the clickable button.
                while (target != null && !target.isClickable) target = target.parent
                // If performAction returns false, the search moves on to the next matching node
                // instead of giving up.
                if (target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Tried in this order, so Chinese labels are matched before English ones.
         */
        private val HANGUP_KEYWORDS = listOf("挂断", "结束通话", "end call", "hang up")

        /**
         * Volatile so that a connect or unbind on one thread is seen by a tryHangup caller on
         * another.
         */
        @Volatile
        private var instance: HangupAccessibilityService? = null

        /** 服务已连接时尝试点击挂断按钮，返回是否点击成功 */
        fun tryHangup(): Boolean {
            val service = instance ?: return false
            return try {
                service.clickHangupButton()
            } catch (e: Exception) {
                Log.w("HangupA11y", "tryHangup fail: ${e.message}")
                false
            }
        }
    }
}
