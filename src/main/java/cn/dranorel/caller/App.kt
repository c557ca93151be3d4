/*
 * Application subclass that builds the app-wide objects once per process and exposes them through
 * the static instance. onCreate sets instance first, then registers a lifecycle listener that
 * tracks the resumed Activity. It then sets up crash capture and logging before preferences, the
 * device ID, the Room database and the API client. The device ID step reads and writes prefs, and
 * ApiClient is given prefs, so prefs must be assigned before both. Last come the notification
 * channel, the environment check, user marks and phone location data, and a call that stops
 * CallGuardService. Other code reaches database, prefs, apiClient and currentActivity through
 * App.instance.
 */
package cn.dranorel.caller

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import cn.dranorel.caller.data.local.AppDatabase
import cn.dranorel.caller.data.local.PrefsManager
import cn.dranorel.caller.data.remote.ApiClient
import cn.dranorel.caller.service.CallGuardService
import cn.dranorel.caller.util.AppLogger
import cn.dranorel.caller.util.CrashHandler
import cn.dranorel.caller.util.SecurityUtils
import cn.dranorel.caller.util.UserMarkStore
import cn.dranorel.caller.util.location.PhoneLocation
import java.util.UUID

/**
 * 应用入口
 * 初始化数据库、存储、服务等全局组件
 */
class App : Application() {

    /**
     * Set in onCreate; reading any of these three lateinit fields before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
    lateinit var prefs: PrefsManager
    lateinit var apiClient: ApiClient

    // 当前前台 Activity
    @Volatile
    var currentActivity: Activity? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first so instance works for anything called later in onCreate. Before this
        // line, instance throws because the lateinit is still unset.
        instance = this

        // 注册 Activity 生命周期回调，追踪当前前台 Activity
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            override fun onActivityPaused(activity: Activity) {
                // Cleared only if the pausing Activity is still the tracked one, so a late pause
                // after another Activity resumed keeps the newer value; between a pause and the
                // next resume the field is null.
                if (currentActivity == activity) currentActivity = null
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity == activity) currentActivity = null
            }
        })

        // 初始化崩溃捕获
        CrashHandler.instance.init(this)

        // 初始化日志工具
        AppLogger.init(this)

        // 初始化 SharedPreferences
        prefs = PrefsManager(this)

        // 初始化设备 ID
        initDeviceId()

        // 初始化 Room 数据库
        database = AppDatabase.getInstance(this)

        // 初始化 API 客户端
        apiClient = ApiClient(prefs)

        // 创建通知渠道
        createNotificationChannel()

        // 安全环境检测，记录环境状态
        performSecurityCheck()

        // 初始化用户标记数据
        UserMarkStore.init(this)

        // 初始化号码归属地
        PhoneLocation.init(this)

        // 停止 CallGuardService
        stopService(Intent(this, CallGuardService::class.java))
    }

    /** 生成唯一设备ID */
    private fun initDeviceId() {
        // A stored ID is kept, so once generated the value stays the same across launches.
        if (prefs.deviceId.isNotEmpty()) return
        var androidId = Settings.Secure.getString(
            contentResolver, Settings.Secure.ANDROID_ID
        )
        // 为空或为已知的无效 ID 时改用随机 UUID
        if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
            // A random UUID is not derived from the device, so it stays stable only while prefs
            // keep the stored value.
            androidId = UUID.randomUUID().toString()
        }
        prefs.deviceId = androidId
    }

    /** 安全环境检测 */
    private fun performSecurityCheck() {
        val risks = SecurityUtils.checkSecurity(this)
        if (risks.isNotEmpty()) {
            // The warning is written only when risks are found, while logSecurity below runs on
            // every launch, even with an empty list.
            AppLogger.w("Security", "安全环境检测: ${risks.joinToString(",")}")
        }
        // 写入安全检测日志
        AppLogger.logSecurity(risks, this)
    }

    /** 创建后台服务通知渠道 */
    private fun createNotificationChannel() {
        // IMPORTANCE_LOW gives a channel whose notifications make no sound; notifications must be
        // posted with the same id, heartbeat_channel, to land here.
        val channel = NotificationChannel(
            "heartbeat_channel",
            getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "许查查后台服务通知"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists only updates its name and description, so running
        // this on every launch does not duplicate it.
        manager.createNotificationChannel(channel)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
