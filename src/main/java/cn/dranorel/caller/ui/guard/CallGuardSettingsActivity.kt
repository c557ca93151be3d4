/*
 * Shows the call-protection settings screen and drives enabling it through a fixed chain: overlay
 * permission, then phone-state and call-log permissions, then saving the preference and starting
 * CallGuardService in the foreground. The pendingEnable flag carries an unfinished enable across
 * trips to system screens, and onResume re-runs proceedEnable until a step blocks again or the
 * chain completes. Permission callbacks and onResume also refresh the three status labels. The
 * screen has extra rows and buttons for re-requesting each permission, opening the app details
 * page and showing a sample overlay card.
 */
package cn.dranorel.caller.ui.guard

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.PrefsManager
import cn.dranorel.caller.service.CallGuardOverlay
import cn.dranorel.caller.service.CallGuardService

import com.google.android.material.button.MaterialButton

/**
 * 来电防护开关设置页
 *
 *功能说明：
 * - 「来电防护」总开关
 * - 开启后会执行授权链：悬浮窗权限 → 电话权限
 * - 提供权限查看、自启动说明、一键悬浮窗测试入口
 * - pendingEnable 字段：用户点击开关后得入权限授权链，返回时自动继续
 */
class CallGuardSettingsActivity : AppCompatActivity() {

    companion object {

        /**
         * Kept distinct from the phone request code 1001 so the two results reach the right
         * callback.
         */
        private const val REQUEST_CODE_OVERLAY_PERMISSION = 1002
    }

    private val prefs: PrefsManager by lazy { App.instance.prefs }
    private lateinit var swCallGuard: Switch
    private lateinit var tvOverlayPermStatus: TextView
    private lateinit var tvPhonePermStatus: TextView
    private lateinit var tvServiceStatus: TextView

    /**
     * True while an enable attempt is waiting on the user in a system screen or permission dialog;
     * cleared on success, cancel, denial or switching off.
     */
    private var pendingEnable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_guard_settings)

        swCallGuard = findViewById(R.id.sw_call_guard)
        tvOverlayPermStatus = findViewById(R.id.tv_overlay_perm_status)
        tvPhonePermStatus = findViewById(R.id.tv_phone_perm_status)
        tvServiceStatus = findViewById(R.id.tv_service_status)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        // 主开关
        swCallGuard.setOnCheckedChangeListener(null)
        swCallGuard.isChecked = prefs.callGuardEnabled
        swCallGuard.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) { pendingEnable = true; proceedEnable() }
            else { pendingEnable = false; disableCallGuard() }
        }

        // 权限行点击
        findViewById<LinearLayout>(R.id.row_overlay_perm).setOnClickListener { openOverlayPermissionPage() }
        findViewById<LinearLayout>(R.id.row_phone_perm).setOnClickListener { requestPhonePermissions() }

        // 自启动管理按钮
        findViewById<MaterialButton>(R.id.btn_auto_start).setOnClickListener { openAppDetailSettings() }

        // 一键触发悬浮窗测试
        findViewById<MaterialButton>(R.id.btn_test_overlay).setOnClickListener {
            // The sample card needs overlay permission, so without it the button sends the user to
            // the grant page instead.
            val hasOverlay = Settings.canDrawOverlays(this)
            if (!hasOverlay) {
                Toast.makeText(this, "悬浮窗权限未授权，请先授权", Toast.LENGTH_LONG).show()
                openOverlayPermissionPage()
                return@setOnClickListener
            }
            // 测试呼叫信息
            CallGuardOverlay.show(this, "13800138000")
            Toast.makeText(this, "弹窗已触发，请看屏幕顶部", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returning from the overlay settings page or the permission dialog lands here. That makes
     * onResume the point where a pending enable continues.
     */
    override fun onResume() {
        super.onResume()
        refreshPermissionStatus()

        // 权限返回后继续处理挂起的开启
        if (pendingEnable) proceedEnable()
        // 如果来电防护已开启且所有权限已授予，确保服务在运行
        else if (swCallGuard.isChecked && allPermissionsGranted()) {
            startCallGuardService()
        }
    }

    /** 循序开启：悬浮窗权限 → 电话权限 → 生效 */
    private fun proceedEnable() {
        // 1. 悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            // Only the two buttons close this dialog, so the attempt either goes on to the
            // settings page or is cancelled.
            AlertDialog.Builder(this)
                .setTitle("需要悬浮窗权限")
                .setMessage("来电防护需要悬浮窗权限才能在来电时显示信息卡片，请在设置中允许后返回。")
                .setPositiveButton("去授权") { _, _ -> openOverlayPermissionPage() }
                .setNegativeButton("取消") { _, _ -> cancelPending() }
                .setCancelable(false)
                .show()
            return
        }

        // 2. 电话权限
        if (!hasPhonePermissions()) { requestPhonePermissions(); return }

        // 3. 全部完成 → 真正启用
        pendingEnable = false
        prefs.callGuardEnabled = true
        setCheckedSilent(true)
        startCallGuardService()
        Toast.makeText(this, "来电防护开启成功", Toast.LENGTH_SHORT).show()
    }

    /**
     * Rolls back a failed attempt: the flag, the stored preference and the switch all go back to
     * off.
     */
    private fun cancelPending() {
        pendingEnable = false
        prefs.callGuardEnabled = false
        setCheckedSilent(false)
    }

    /**
     * Changes the switch without firing its listener, then reattaches the same on/off logic as
     * onCreate, so the two must be kept alike.
     */
    private fun setCheckedSilent(checked: Boolean) {
        swCallGuard.setOnCheckedChangeListener(null)
        swCallGuard.isChecked = checked
        swCallGuard.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) { pendingEnable = true; proceedEnable() }
            else { pendingEnable = false; disableCallGuard() }
        }
    }

    private fun disableCallGuard() {
        prefs.callGuardEnabled = false
        val intent = Intent(this, CallGuardService::class.java)
        stopService(intent)
        Toast.makeText(this, "来电防护已关闭", Toast.LENGTH_SHORT).show()
    }

    private fun startCallGuardService() {
        // Checks both permissions again, so calls from onResume or proceedEnable never start the
        // service without them.
        if (Settings.canDrawOverlays(this) && hasPhonePermissions()) {
            val intent = Intent(this, CallGuardService::class.java)
            startForegroundService(intent)
        }
    }

    // ─── 权限工具 ──────────────────────────────────────────────────

    private fun allPermissionsGranted() =
        Settings.canDrawOverlays(this) && hasPhonePermissions()

    /**
     * Both READ_PHONE_STATE and READ_CALL_LOG: without the call log the ringing number doesn't
     * reach the service.
     */
    private fun hasPhonePermissions() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Each label is green with "granted" or red with "not granted"; the service row shows running
     * or stopped.
     */
    private fun refreshPermissionStatus() {
        val overlayOk = Settings.canDrawOverlays(this)
        tvOverlayPermStatus.text = if (overlayOk) "已授权" else "未授权"
        tvOverlayPermStatus.setTextColor(
            if (overlayOk) ContextCompat.getColor(this, R.color.success)
            else ContextCompat.getColor(this, R.color.danger))

        val phoneOk = hasPhonePermissions()
        tvPhonePermStatus.text = if (phoneOk) "已授权" else "未授权"
        tvPhonePermStatus.setTextColor(
            if (phoneOk) ContextCompat.getColor(this, R.color.success)
            else ContextCompat.getColor(this, R.color.danger))

        val isRunning = isCallGuardServiceRunning()
        tvServiceStatus.text = if (isRunning) "运行中 ✓" else "已停止"
        tvServiceStatus.setTextColor(
            if (isRunning) ContextCompat.getColor(this, R.color.success)
            else ContextCompat.getColor(this, R.color.danger))
    }

    /**
     * Matches running services by CallGuardService's class name, with no limit on the list size.
     */
    private fun isCallGuardServiceRunning(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val services = am.getRunningServices(Integer.MAX_VALUE)
        return services.any { it.service.className == CallGuardService::class.java.name }
    }

    private fun openOverlayPermissionPage() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"))
        startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION)
    }

    private fun requestPhonePermissions() {
        ActivityCompat.requestPermissions(this,
            arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG
            ), 1001)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            refreshPermissionStatus()
            // Cancels only if a chain is pending and the permissions are still missing. A denial
            // started from the permission row leaves the switch as it is.
            if (pendingEnable && !hasPhonePermissions()) {
                Toast.makeText(this, "需要电话权限才能使用来电防护", Toast.LENGTH_SHORT).show()
                cancelPending()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only refreshes the labels; continuing a pending enable is left to onResume.
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            refreshPermissionStatus()
        }
    }

    private fun openAppDetailSettings() {
        // If no activity handles the app-details intent, startActivity throws and the user gets a
        // toast instead.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开应用设置，请手动前往系统设置", Toast.LENGTH_SHORT).show()
        }
    }
}
