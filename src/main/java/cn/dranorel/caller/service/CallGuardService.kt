/*
 * Foreground service that watches phone-state broadcasts while it is alive and drives
 * CallGuardOverlay from them. onCreate first puts the service in the foreground with an ongoing
 * notification, then registers the receiver. onDestroy unregisters the receiver and closes any
 * overlay still showing. When the phone rings, the callGuardEnabled preference is on and a number
 * is present, the overlay is shown for that number. Off-hook or idle dismisses it.
 */
package cn.dranorel.caller.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.ui.guard.CallGuardSettingsActivity

/**
 * 来电防护前台服务
 * - 开启来电防护（callGuardEnabled）时，来电响铃显示 [CallGuardOverlay]
 * - 接听或通话结束时关闭悬浮窗
 */
class CallGuardService : Service() {

    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a state extra are ignored.
            val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
            when (state) {
                TelephonyManager.EXTRA_STATE_RINGING -> {
                    // The preference is read on every ring, so turning the guard off takes effect
                    // at the next call without restarting the service.
                    if (!App.instance.prefs.callGuardEnabled) return
                    // The number only comes with READ_CALL_LOG; the broadcast without it is
                    // skipped. "+86" is stripped as in SpamCallReceiver, so cache keys match.
                    val phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                        ?.removePrefix("+86")?.trim()
                    // An absent number, or one that is blank after stripping "+86", shows nothing.
                    if (phone.isNullOrBlank()) return
                    CallGuardOverlay.show(context, phone)
                }
                // 接听或挂断 → 关闭悬浮窗
                TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE -> CallGuardOverlay.dismiss()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // NOTIF_ID 4 identifies this notification, so posting again with the same ID replaces it
        // rather than adding another.
        startForeground(NOTIF_ID, createNotification())
        registerReceiver(phoneStateReceiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * registers the receiver again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(phoneStateReceiver)
        // Dismissed here so the overlay does not outlive the receiver that would otherwise close
        // it.
        CallGuardOverlay.dismiss()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification(): Notification {
        // Tapping the notification opens CallGuardSettingsActivity. FLAG_UPDATE_CURRENT refreshes
        // an existing matching PendingIntent instead of creating a new one.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, CallGuardSettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // On Android 8 and later, a notification only appears on a channel that has been created,
        // here the one with ID heartbeat_channel.
        return NotificationCompat.Builder(this, "heartbeat_channel")
            .setContentTitle(getString(R.string.app_name))
            .setContentText("来电防护运行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val NOTIF_ID = 4
    }
}
