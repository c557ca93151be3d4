/*
 * Places outgoing calls for task numbers, local customers and remote commands, and keeps what is
 * being dialed in shared singleton state. dial checks the call permission and the allowed time
 * window, then sends the call to dialViaSim or dialViaSip. The SIM path picks a slot from per-slot
 * daily counts stored in the database, marks the number as status 1, raises that slot's count and
 * starts an ACTION_CALL intent on the main thread. dialLocal and dialRemote set their own markers
 * before dialing. The call state stays set until clearCurrent resets it and invokes
 * autoDialTrigger to start the next call.
 */
package cn.dranorel.caller.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber
import cn.dranorel.caller.data.local.entity.LocalCustomer
import cn.dranorel.caller.data.local.entity.SimCallCount
import cn.dranorel.caller.util.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拨号管理器
 */
object CallManager {
    /**
     * Holds the call in progress. Only the dial paths in this object write it, and clearCurrent
     * resets it to null.
     */
    var currentNumber: CachedTaskNumber? = null
        private set
    var currentTaskId: Int = 0
        private set
    /**
     * Set to -1 for SIP dials. clearCurrent resets it to 0.
     */
    var currentSimSlot: Int = 0
        private set
    /**
     * Stored in whole seconds since the epoch, taken from milliseconds divided by 1000.
     */
    var dialStartTime: Long = 0
        private set
    var isAutoDialing: Boolean = false   // 自动拨号模式标记
    /**
     * Invoked synchronously at the end of clearCurrent, after all call fields have been reset.
     */
    var autoDialTrigger: (() -> Unit)? = null  // 通话结束后触发下一条
    var autoDialHandler: Handler? = null

    // 外部指令拨打的任务标识
    var remoteDialId: Int = 0
        private set
    // 当前拨打是否由外部指令触发
    @Volatile var isRemoteDialing: Boolean = false
    // 当前通话通道: "sim" / "sip"
    var currentChannel: String = "sim"
        private set
    // 本地客户拨号标识：任务名称 / 客户ID / 任务ID
    var localTaskName: String = ""
        private set
    var localCustomerId: Int = 0
        private set
    var localTaskId: Int = 0
        private set

    /**
     * 拨号入口
     * channelOverride/simStrategyOverride: 可逐条覆写通道/卡策略（优先于本地设置）
     */
    suspend fun dial(
        context: Context,
        number: CachedTaskNumber,
        taskId: Int,
        dialMode: Int = 1,
        channelOverride: String? = null,
        simStrategyOverride: String? = null
    ) {
        // 清除远程标记
        isRemoteDialing = false
        // 检查权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // dial is a suspend function that may run off the main thread, so the toast is
            // switched to Dispatchers.Main.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "请先授予电话权限", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // 检查拨号时段
        val prefs = App.instance.prefs
        // This check runs before any current* field is written, so a refused dial leaves the
        // previous state untouched.
        if (!DeviceUtils.isInCallTimeRange(prefs.callTimeStart, prefs.callTimeEnd)) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "当前时间不在允许拨号时段(${prefs.callTimeStart}-${prefs.callTimeEnd})",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // Any value other than "sip", including an empty or unknown string, takes the SIM path.
        val channel = channelOverride ?: prefs.callChannel
        currentChannel = channel
        if (channel == "sip") {
            dialViaSip(context, number, taskId, dialMode)
        } else {
            dialViaSim(context, number, taskId, dialMode, simStrategyOverride)
        }
    }

    /**
     * 通过 SIM 卡拨打
     * strategyOverride: 覆写SIM卡策略
     */
    private suspend fun dialViaSim(
        context: Context,
        number: CachedTaskNumber,
        taskId: Int,
        dialMode: Int,
        strategyOverride: String?
    ) {
        val prefs = App.instance.prefs
        val strategy = strategyOverride ?: prefs.simStrategy

        // The slot is chosen first because the choice reads daily counts that incrementSimCount
        // raises below.
        val simSlot = selectSimSlot(context, strategy)

        currentNumber = number
        currentTaskId = taskId
        currentSimSlot = simSlot
        dialStartTime = System.currentTimeMillis() / 1000

        // 标记为拨号中
        val dao = App.instance.database.taskNumberDao()
        // The status is written before the call intent is launched.
        dao.updateStatus(number.id, 1)

        // 增加今日计数
        incrementSimCount(simSlot)

        withContext(Dispatchers.Main) {
            val intent = Intent(Intent.ACTION_CALL).apply {
                data = Uri.parse("tel:${number.phone}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val phoneAccounts = DeviceUtils.getSimCards(context)
                // The account list is indexed by slot. If there are fewer accounts than the slot
                // number, no account extra is added and the system picks the account.
                if (phoneAccounts.size > simSlot) {
                    putExtra(
                        TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                        phoneAccounts[simSlot]
                    )
                }
            }
            context.startActivity(intent)
            // 启动拨号看门狗
            PhoneBroadcastReceiver.armDialWatchdog(
                context.applicationContext, number.phone
            )
        }
    }

    /**
     * 通过 SIP 语音网关拨打
     */
    private suspend fun dialViaSip(
        context: Context,
        number: CachedTaskNumber,
        taskId: Int,
        dialMode: Int
    ) {
        currentNumber = number
        currentTaskId = taskId
        // -1 marks that no SIM slot is in use.
        currentSimSlot = -1
        dialStartTime = System.currentTimeMillis() / 1000

        val dao = App.instance.database.taskNumberDao()
        dao.updateStatus(number.id, 1)

        withContext(Dispatchers.Main) {
            Toast.makeText(context, "语音网关功能开发中，请先使用SIM卡拨号", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 选择拨号 SIM 卡
     */
    private suspend fun selectSimSlot(context: Context, strategy: String): Int {
        val prefs = App.instance.prefs
        val simCards = DeviceUtils.getSimCards(context)
        val simCount = simCards.size

        // With zero or one SIM this returns 0 without reading the strategy or the counts.
        if (simCount <= 1) return 0 // 单卡直接用0

        val today = DeviceUtils.todayDateString()
        val maxPerDay = prefs.maxCallsPerDay

        return when {
            strategy.startsWith("fixed_") -> {
                // "fixed_1" with two SIMs gives slot 1. "fixed_3" gives 0 because 3 ≥ 2, and
                // "fixed_x" gives 0 because toIntOrNull returns null.
                val slot = strategy.removePrefix("fixed_").toIntOrNull() ?: 0
                if (slot < simCount) slot else 0
            }
            strategy == "round_robin" -> {
                // The counter is saved as advanced on every round-robin pick, even when the picked
                // slot is over its limit. For example, counter 5 with 2 SIMs gives slot 1 and
                // stores 6.
                val counter = prefs.roundRobinCounter
                val slot = counter % simCount
                prefs.roundRobinCounter = counter + 1
                // 检查该卡是否过限
                val count = getSimCount(slot, today)
                if (count >= maxPerDay) {
                    // 切换到下一个卡
                    findAvailableSlot(simCount, today, maxPerDay, slot)
                } else slot
            }
            else -> {
                // Every other strategy string uses the default slot, clamped into range. For
                // example, defaultSimSlot 4 with 2 SIMs gives 1.
                val defaultSlot = prefs.defaultSimSlot.coerceIn(0, simCount - 1)
                val currentCount = getSimCount(defaultSlot, today)
                val remaining = maxPerDay - currentCount
                // The switch happens once 5 or fewer calls remain. With maxPerDay 100 and a count
                // of 95, remaining is 5, so other slots are searched.
                if (remaining <= 5) {
                    // 默认卡快满了，切换到空闲卡
                    findAvailableSlot(simCount, today, maxPerDay, defaultSlot)
                } else {
                    defaultSlot
                }
            }
        }
    }

    /**
     * Scans the slots in ascending order, skips excludeSlot, and returns the first slot whose
     * count today is below maxPerDay.
     */
    private suspend fun findAvailableSlot(simCount: Int, today: String, maxPerDay: Int, excludeSlot: Int): Int {
        for (i in 0 until simCount) {
            if (i == excludeSlot) continue
            val count = getSimCount(i, today)
            if (count < maxPerDay) return i
        }
        // When every other slot is at its limit, the excluded slot is still returned, so the dial
        // goes ahead rather than failing.
        return excludeSlot // 都满了，还是用默认的
    }

    private suspend fun getSimCount(slot: Int, date: String): Int {
        val dao = App.instance.database.simCallCountDao()
        // A missing row for that slot and date counts as 0 calls.
        return dao.get(slot, date)?.count ?: 0
    }

    private suspend fun incrementSimCount(slot: Int) {
        val date = DeviceUtils.todayDateString()
        // The key joins slot and date, so each slot gets its own row per day. Slot 1 on date D
        // uses "slot_1_D", and upsert replaces that row with the new count.
        val key = "slot_${slot}_$date"
        val dao = App.instance.database.simCallCountDao()
        val existing = dao.get(slot, date)
        val newCount = (existing?.count ?: 0) + 1
        dao.upsert(
            SimCallCount(
                key = key,
                slot = slot,
                date = date,
                count = newCount
            )
        )
    }

    /**
     * 本地客户拨号：构造一个伪 CachedTaskNumber
     */
    suspend fun dialLocal(context: Context, customer: LocalCustomer, taskId: Int, taskName: String, dialMode: Int = 1) {
        isRemoteDialing = false
        // The customer id is negated, so customer 7 becomes -7. The task id passed to dial is 0,
        // while the real task id is kept in localTaskId.
        val fakeNumber = CachedTaskNumber(
            customer.id * -1, // 取负数作为 id
            0,
            0,
            customer.phone,
            customer.phone,
            customer.name,
            customer.intention,
            "",
            customer.remark,
            customer.callCount,
            0
        )
        // These fields are set before dial runs its permission and time-window checks. If dial
        // returns early, they stay set until clearCurrent.
        localTaskName = taskName
        localCustomerId = customer.id
        localTaskId = taskId
        dial(context, fakeNumber, 0, dialMode)
    }

    /**
     * 外部指令拨号：标记为远程拨号
     */
    suspend fun dialRemote(context: Context, number: CachedTaskNumber, taskId: Int, dialId: Int) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // A missing permission throws here instead of showing a toast, so the caller must
            // handle the exception.
            throw Exception("缺少电话权限")
        }
        // 置远程标记
        isRemoteDialing = true
        remoteDialId = dialId

        val prefs = App.instance.prefs
        // Only the stored channel and SIM strategy are used; this path takes no per-call
        // overrides.
        val channel = prefs.callChannel
        if (channel == "sip") {
            currentChannel = "sip"
            dialViaSip(context, number, taskId, 1)
            return
        }

        // SIM 卡拨号
        val simStrategy = prefs.simStrategy
        val simSlot = selectSimSlot(context, simStrategy)
        currentNumber = number
        currentTaskId = taskId
        currentSimSlot = simSlot
        currentChannel = "sim"
        dialStartTime = System.currentTimeMillis() / 1000
        incrementSimCount(simSlot)

        withContext(Dispatchers.Main) {
            val intent = Intent(Intent.ACTION_CALL).apply {
                data = Uri.parse("tel:${number.phone}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val phoneAccounts = DeviceUtils.getSimCards(context)
                if (phoneAccounts.size > simSlot) {
                    putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccounts[simSlot])
                }
            }
            context.startActivity(intent)
        }
    }

    /**
     * 挂断当前通话
     */
    fun hangupCurrentCall(context: Context): Boolean {
        // TelecomManager.endCall exists from API 28. Older versions use the reflection and
        // accessibility fallbacks.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            hangupApi28(context)
        } else {
            hangupLegacy(context)
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun hangupApi28(context: Context): Boolean {
        // Android 9+：TelecomManager.endCall()
        return try {
            val tel = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            tel.endCall()
            true
        } catch (e: Exception) {
            Log.w("CallManager", "hangupApi28 fail: ${e.message}")
            false
        }
    }

    private fun hangupLegacy(context: Context): Boolean {
        // 方案一：反射 ITelephony.endCall()
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Calls the hidden getITelephony method through reflection. Any failure falls through
            // to the accessibility attempt below.
            val method = tm.javaClass.getDeclaredMethod("getITelephony")
            method.isAccessible = true
            val telephony = method.invoke(tm)
            telephony.javaClass.getDeclaredMethod("endCall").invoke(telephony)
            Log.i("CallManager", "反射挂断成功")
            return true
        } catch (e: Exception) {
            Log.w("CallManager", "反射挂断失败: ${e.message}")
        }
        // 方案二：无障碍服务挂断
        if (HangupAccessibilityService.tryHangup()) {
            Log.i("CallManager", "无障碍挂断成功")
            return true
        }
        Log.w("CallManager", "所有挂断方式均失败")
        return false
    }

    /**
     * Resets every per-call field, including the remote and local markers. The auto-dial flag,
     * trigger and handler are left as they are.
     */
    fun clearCurrent() {
        currentNumber = null
        currentTaskId = 0
        currentSimSlot = 0
        dialStartTime = 0
        remoteDialId = 0
        isRemoteDialing = false
        localTaskName = ""
        localCustomerId = 0
        localTaskId = 0
        // 通知自动拨号管理器：本通已结束，触发下一条
        val trigger = autoDialTrigger
        if (trigger != null) {
            trigger.invoke()
        }
    }
}
