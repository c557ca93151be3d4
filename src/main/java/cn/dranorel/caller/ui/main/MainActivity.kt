/*
 * Hosts a bottom-navigation shell that swaps four lazily created fragments into one container and
 * guides the user through runtime permissions. On creation it shows the home fragment only on a
 * fresh start, requests whatever permissions are missing, and starts HeartbeatService as a
 * foreground service. checkAndRequestPermissions either explains first or launches the system
 * request directly. The launcher callback sends denials to a rationale dialog or to a settings
 * dialog. Both dialogs' decline buttons and the all-granted cases end in onAllPermissionsGranted,
 * which starts the service again and prompts for overlay permission.
 */
package cn.dranorel.caller.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cn.dranorel.caller.R
import cn.dranorel.caller.databinding.ActivityMainBinding
import cn.dranorel.caller.service.HeartbeatService

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Holds the fragment last committed so that reselecting it does nothing. It stays null after
     * recreation, because only a fresh start calls switchFragment from onCreate.
     */
    private var activeFragment: Fragment? = null

    /**
     * Each instance is built on first use and then reused, which lets switchFragment compare by
     * identity.
     */
    private val homeFragment by lazy { HomeFragment() }
    private val taskFragment by lazy { TaskFragment() }
    private val recordFragment by lazy { RecordFragment() }
    private val mineFragment by lazy { MineFragment() }

    // 全量需要的权限
    private val requiredPermissions = buildList {
        add(Manifest.permission.CALL_PHONE)
        add(Manifest.permission.ANSWER_PHONE_CALLS)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_CONTACTS)   // 通讯录 — 来电名称解析
        add(Manifest.permission.SEND_SMS)         // 发短信（快捷短信）

        // On API 33 and above, notifications and audio-media reads are runtime permissions, and
        // READ_EXTERNAL_STORAGE is requested only below that. On API 34 the list has 9 entries; on
        // API 30 it has 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
            add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        add(Manifest.permission.READ_PHONE_NUMBERS)
    }

    // 权限请求结果回调
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val denied = results.filter { !it.value }.keys
        // results maps each requested permission to whether it was granted, so denied holds the
        // keys mapped to false.
        if (denied.isEmpty()) {
            onAllPermissionsGranted()
        } else {
            // 有权限被拒
            val permanentlyDenied = denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
            // After a denial, a false rationale flag means the system will no longer show the
            // prompt, so only the app's settings page can grant it. Otherwise only the denied
            // subset is explained and requested again.
            if (permanentlyDenied) {
                showGoToSettingsDialog()
            } else {
                showPermissionRationale(denied.toList())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBottomNav()
        // After recreation the fragment manager restores the committed fragment itself, so
        // committing here again would replace it with a new state.
        if (savedInstanceState == null) {
            switchFragment(homeFragment)
        }

        // 先检查并请求权限
        checkAndRequestPermissions()

        // 也启动一次心跳服务
        val svc = Intent(this, HeartbeatService::class.java)
        startForegroundService(svc)
    }

    private fun setupBottomNav() {
        // Returning true marks the item as selected; unknown ids return false and leave the
        // selection unchanged.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { switchFragment(homeFragment); true }
                R.id.nav_task -> { switchFragment(taskFragment); true }
                R.id.nav_record -> { switchFragment(recordFragment); true }
                R.id.nav_mine -> { switchFragment(mineFragment); true }
                else -> false
            }
        }
    }

    private fun switchFragment(fragment: Fragment) {
        if (activeFragment === fragment) return
        // replace removes whatever fragment the container holds instead of hiding it, and the
        // transaction is not added to the back stack.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
        activeFragment = fragment
    }

    // ======================== 权限引导 ========================

    private fun checkAndRequestPermissions() {
        // Only missing permissions are requested; when none are missing, the flow skips straight
        // to the post-grant step.
        val notGranted = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (notGranted.isEmpty()) {
            onAllPermissionsGranted()
            return
        }

        // 检查是否需要弹出解释说明
        val needRationale = notGranted.any {
            ActivityCompat.shouldShowRequestPermissionRationale(this, it)
        }

        // The rationale flag is true only after an earlier denial that did not block the prompt.
        // On a first request, or when the prompt is blocked, the system dialog is launched
        // directly, and a blocked permission comes back denied into the launcher callback.
        if (needRationale) {
            showPermissionRationale(notGranted)
        } else {
            permissionLauncher.launch(notGranted.toTypedArray())
        }
    }

    /**
     * 弹出解释说明对话框
     */
    private fun showPermissionRationale(permissions: List<String>) {
        val desc = buildPermissionDescription(permissions)

        AlertDialog.Builder(this)
            .setTitle("需要授权以下权限")
            .setMessage(desc)
            .setPositiveButton("去授权") { _, _ ->
                permissionLauncher.launch(permissions.toTypedArray())
            }
            .setNegativeButton("暂不授权") { _, _ ->
                // 用户拒绝后仍让使用，但部分功能不可用
                Toast.makeText(this, "部分功能可能无法正常使用", Toast.LENGTH_LONG).show()
                // Declining still continues to onAllPermissionsGranted, so the service starts and
                // the overlay prompt appears even with permissions missing. The dialog cannot be
                // cancelled, so one of the two buttons always runs.
                onAllPermissionsGranted()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * 永久拒绝时，引导到系统设置手动开权限
     */
    private fun showGoToSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("权限被拒绝")
            .setMessage("拨号、通话记录等核心功能需要相关权限才能正常使用。\n\n请前往「设置 → 权限」手动开启所有权限。")
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The package URI opens this app's own details page.
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
            .setNegativeButton("稍后再说") { _, _ ->
                Toast.makeText(this, "部分功能可能无法正常使用", Toast.LENGTH_LONG).show()
                // Has the same effect as declining the rationale dialog: the app continues with
                // reduced function.
                onAllPermissionsGranted()
            }
            .setCancelable(false)
            .show()
    }

    private fun buildPermissionDescription(permissions: List<String>): String {
        val items = mutableListOf<String>()
        val permMap = mapOf(
            Manifest.permission.CALL_PHONE to "拨打电话 — 用于自动/手动拨号",
            Manifest.permission.READ_PHONE_STATE to "电话状态 — 用于监听通话状态",
            Manifest.permission.READ_CALL_LOG to "通话记录 — 用于获取通话时长",
            Manifest.permission.READ_PHONE_NUMBERS to "电话号码 — 用于识别SIM卡",
            Manifest.permission.READ_CONTACTS to "通讯录 — 用于来电匹配显示",
            Manifest.permission.SEND_SMS to "短信 — 用于快捷发送短信",
            Manifest.permission.READ_EXTERNAL_STORAGE to "存储 — 用于读取录音文件",
            Manifest.permission.READ_MEDIA_AUDIO to "音频文件 — 用于读取录音文件",
            Manifest.permission.POST_NOTIFICATIONS to "通知 — 用于显示后台运行状态"
        )
        // Permissions not found in permMap are skipped. For example, a list containing only
        // ANSWER_PHONE_CALLS produces no items and falls back to the generic line.
        for (perm in permissions) {
            permMap[perm]?.let { items.add("• $it") }
        }
        if (items.isEmpty()) items.add("• 应用所需的基础权限")
        return "许查查需要以下权限才能正常工作：\n\n" + items.joinToString("\n")
    }

    // ======================== 权限全部通过后的回调 ========================

    private fun onAllPermissionsGranted() {
        // 启动心跳前台服务
        startHeartbeatService()

        // 检查悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            // Drawing over other apps is a special permission that the runtime request cannot
            // grant, so this dialog sends the user to its system toggle. It appears on every pass
            // through this method while the permission is off.
            AlertDialog.Builder(this)
                .setTitle("需要悬浮窗权限")
                .setMessage("开启悬浮窗权限后，可在通话时显示客户信息浮窗。")
                .setPositiveButton("去开启") { _, _ ->
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    startActivity(intent)
                }
                .setNegativeButton("跳过", null)
                .show()
        }
    }

    private fun startHeartbeatService() {
        val intent = Intent(this, HeartbeatService::class.java)
        // A second start of an already running service delivers another start command rather than
        // creating a second instance.
        startForegroundService(intent)
    }

    override fun onResume() {
        super.onResume()
        // 每次回到前台时检查权限
        val notGranted = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (notGranted.isEmpty() && activeFragment == homeFragment) {
        }
    }
}
