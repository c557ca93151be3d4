/*
 * Reads device and SIM details and formats dates, times and durations for display. getSimInfoList
 * prefers active subscriptions and falls back to call-capable phone accounts. getSimCount repeats
 * that full lookup on each call. All formats use the default time zone with a fixed locale.
 */
package cn.dranorel.caller.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DeviceUtils {

    fun getDeviceId(context: Context): String {
        // Falls back to the literal "unknown" when the secure setting yields null.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getOsVersion(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun getSimInfoList(context: Context): List<SimCardInfo> {
        val result = mutableListOf<SimCardInfo>()
        try {
            val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            val subs = subMgr?.activeSubscriptionInfoList
            if (!subs.isNullOrEmpty()) {
                for (sub in subs) {
                    var phone = ""
                    try {
                        // A per-subscription TelephonyManager makes each SIM report its own line
                        // number. Any error here, such as a missing permission, leaves the number
                        // empty but still adds the SIM.
                        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        val subTm = tm.createForSubscriptionId(sub.subscriptionId)
                        phone = subTm.line1Number ?: ""
                        // Only that leading prefix is stripped; other number formats are kept as
                        // reported.
                        if (phone.startsWith("+86")) phone = phone.removePrefix("+86")
                    } catch (_: Exception) {}
                    result.add(SimCardInfo(
                        sub.simSlotIndex,
                        sub.subscriptionId,
                        null,
                        sub.carrierName?.toString() ?: "",
                        phone
                    ))
                }
                // Sorted so entries follow slot order, whatever order the subscription list came
                // in.
                return result.sortedBy { it.slotIndex }
            }
        } catch (_: Exception) {}
        // Fallback
        val accounts = getSimCards(context)
        for (i in accounts.indices) {
            // The handle's position stands in as the slot, the subscription id is -1, and the
            // carrier and number are empty.
            result.add(SimCardInfo(i, -1, accounts[i], "", ""))
        }
        return result
    }

    fun getSimCards(context: Context): List<PhoneAccountHandle> {
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        return try {
            telecomManager.callCapablePhoneAccounts ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    fun getSimCount(context: Context): Int = getSimInfoList(context).size

    fun todayDateString(): String {
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        return sdf.format(Date())
    }

    fun todayDisplayString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        return sdf.format(Date())
    }

    fun formatDuration(seconds: Int): String {
        // Hours appear only from one hour up: 3725 gives "1:02:05", while 125 gives "02:05".
        return if (seconds >= 3600) {
            String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
        } else {
            String.format("%02d:%02d", seconds / 60, seconds % 60)
        }
    }

    fun formatTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
        // Input is in seconds, hence the conversion to milliseconds for Date.
        return sdf.format(Date(timestamp * 1000))
    }

    fun formatDateTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        return sdf.format(Date(timestamp * 1000))
    }

    /**
     * Check if current time is within the given range (format: "HH:mm").
     * If start or end is empty, returns true (always in range).
     */
    fun isInCallTimeRange(start: String, end: String): Boolean {
        if (start.isEmpty() || end.isEmpty()) return true
        // An overnight range such as "22:00" to "06:00" lands here, so it never restricts
        // anything.
        if (end <= start) return true // invalid range, treat as always
        val sdf = SimpleDateFormat("HH:mm", Locale.CHINA)
        val now = sdf.format(Date())
        // Compared as strings, which matches time order only for zero-padded "HH:mm". Both ends
        // are inclusive, so "09:00" to "18:00" at "18:00" is in range.
        return now >= start && now <= end
    }
}
