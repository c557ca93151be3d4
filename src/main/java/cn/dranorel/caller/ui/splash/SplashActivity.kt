/*
 * Runs the app's start screen. When the build is not DEBUG, onCreate first runs a security check,
 * and any reported risk ends startup behind a blocking dialog. Otherwise a coroutine asks the
 * server whether a newer version exists, and ends either in navigateToMain or in an update dialog
 * that decides when to leave. Accepting the update goes through startInAppUpdate, which checks
 * install permission, then downloads the APK with a progress dialog, verifies its package name and
 * signer, and hands it to the system installer, falling back to the browser on failure. The
 * resumeUpdate field carries a forced update across the trip to system settings and is consumed in
 * onResume.
 */
package cn.dranorel.caller.ui.splash

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import cn.dranorel.caller.App
import cn.dranorel.caller.BuildConfig
import cn.dranorel.caller.ui.login.LoginActivity
import cn.dranorel.caller.ui.main.MainActivity
import cn.dranorel.caller.util.SecurityUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 闪屏页
 *
 * 流程：
 * 1. 安装 Splash Screen
 * 2. 安全环境检测（非 DEBUG 构建）
 * 3. 版本检查（platform=2）
 *    - 有新版本：展示弹窗
 *    - 强制更新(force_update)：隐藏"稍后再说"，弹窗无法关闭
 *    - 非强制：可点击"稍后再说"跳过
 *    - 任何异常（网络/服务器/解析）：记录日志后忽略，不阻断进入主页
 * 4. 跳转登录页或主页
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Log tag used by the version check, download, installer and browser failure logs.
         */
        private const val TAG = "SplashActivity"
    }

    /** A forced update sent to the install-permission settings: run again when the user comes back. */
    private var resumeUpdate: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // ===== installSplashScreen() 必须在 super.onCreate() 之前调用 =====
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // 不额外保持闪屏
        splashScreen.setKeepOnScreenCondition { false }

        // 安全环境检测
        if (!BuildConfig.DEBUG) {
            val risks = SecurityUtils.checkSecurity(this)
            // An empty list lets startup continue. Any entry shows the blocking dialog, and the
            // return means no version check or navigation ever runs, so the dialog's exit button
            // is the only way on.
            if (risks.isNotEmpty()) {
                showSecurityBlockDialog(risks)
                return
            }
        }

        // 检查版本
        checkVersionInBackground()
    }

    /**
     * onResume also runs on the first start, when resumeUpdate is still null, so it only acts
     * after a forced update has set it.
     */
    override fun onResume() {
        super.onResume()
        // Back from the settings: with the permission granted the download starts, else it is asked for again.
        resumeUpdate?.let { resumeUpdate = null; it() }
    }

    private fun showUnsupportedDialog() {
        AlertDialog.Builder(this)
            .setTitle("系统版本不支持")
            .setMessage(
                "您的设备系统版本为 Android ${Build.VERSION.RELEASE}，\n" +
                "本应用需要 Android 8.0 及以上版本才能正常运行。\n\n" +
                "请将设备系统升级至 Android 8.0 以上后再使用。"
            )
            .setPositiveButton("知道了") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    private fun showSecurityBlockDialog(risks: List<String>) {
        // The branches are tested in order and the first match wins. For example, risks ["root",
        // "frida"] gives the Frida message, because frida is checked before root.
        val reason = when {
            "tampered"  in risks -> "检测到应用已被篡改或使用非官方版本"
            "frida"     in risks -> "检测到调试注入工具（Frida），无法在此环境运行"
            "xposed"    in risks -> "检测到 Xposed/LSPosed 框架，无法在此环境运行"
            "root"      in risks -> "检测到设备已 Root，为保障账号安全，应用已停止运行"
            else                  -> "检测到不安全的运行环境"
        }
        // The dialog cannot be cancelled, so the exit button, which finishes the activity, is the
        // only way to dismiss it.
        AlertDialog.Builder(this)
            .setTitle("安全环境异常")
            .setMessage("$reason\n\n如需使用许查查，请在正常设备上安装官方版本。")
            .setPositiveButton("退出") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * 跳转主页或登录页（供 checkVersionInBackground 内部和 startInAppUpdate 共用）
     */
    internal fun navigateToMain() {
        val prefs = App.instance.prefs
        // Both targets are chosen only from the stored login flag. finish() removes the splash so
        // Back from the next screen does not return here.
        val target = if (prefs.isLoggedIn) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, target))
        finish()
    }

    /**
     * 后台检查版本。
     *
     * 异常策略：
     *   - 网络超时 / 服务器错误 / IO 错误 → catch 后记录日志，放行进入主页
     *   - 返回 success=false 或 data=null → 放行
     * 原则：只要有任何异常，一律不阻断用户进入应用
     */
    private fun checkVersionInBackground() {
        // lifecycleScope cancels this request when the activity is destroyed, so no navigation
        // happens after the splash is gone.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val api = App.instance.apiClient.service
                val response = api.checkVersion(platform = 2)

                // Both a success flag and non-null data are needed. Anything else falls through to
                // the plain navigation at the end.
                if (response.isSuccess && response.data != null) {
                    val versionData = response.data
                    // has_update with a null latest_version is treated as "no update" and also
                    // falls through.
                    if (versionData.has_update && versionData.latest_version != null) {
                        val v = versionData.latest_version
                        withContext(Dispatchers.Main) {
                            // The activity may have closed while the request ran. Returning here
                            // skips the dialog, and the return@launch below still skips
                            // navigation.
                            if (isFinishing || isDestroyed) return@withContext

                            // Any value starting with "http" (including https) is used as is.
                            // Otherwise leading slashes are trimmed before joining: "/apk/a.apk"
                            // becomes ".../apk/a.apk" with exactly one slash.
                            val fullUrl = if (v.download_url.startsWith("http"))
                                v.download_url
                            else
                                "https://downloads.example/${v.download_url.trimStart('/')}"

                            // The cancel listener fires only when the dialog is cancelable, so
                            // Back or an outside tap leads into the app for non-forced updates
                            // only. A forced update leaves "立即更新" as the only button.
                            AlertDialog.Builder(this@SplashActivity)
                                .setTitle("发现新版本 v${v.version_name}")
                                .setMessage(
                                    v.update_log.ifEmpty { "建议更新到最新版本以获得更好体验" }
                                )
                                .setPositiveButton("立即更新") { _, _ ->
                                    if (v.download_url.isNotEmpty()) {
                                        startInAppUpdate(fullUrl, v.version_name, versionData.force_update)
                                    }
                                }
                                .apply {
                                    // 强制更新时隐藏"稍后再说"，非强制提供跳过按钮
                                    if (!versionData.force_update) {
                                        // Skipping goes straight to navigation. It is only offered
                                        // when force_update is false.
                                        setNegativeButton("稍后再说") { _, _ -> navigateToMain() }
                                    }
                                }
                                .setCancelable(!versionData.force_update)
                                .setOnCancelListener { navigateToMain() }
                                .show()
                        }
                        return@launch   // 有版本信息：弹窗后不再执行下面的跳转（弹窗自己管理跳走时机）
                    }
                }
            } catch (e: Exception) {
                // 任何异常：网络超时、服务器错误、序列化失败、IO 错误等
                // 记录日志后忽略，不影响正常进入主页
                Log.w(TAG, "版本检查失败: ${e.message}")
            }

            // 走到这里说明：检查无结果 / 当前已是最新 / 发生异常 → 直接进入主页
            withContext(Dispatchers.Main) {
                // The same liveness guard as above, because the activity can finish during the
                // network call.
                if (!isFinishing && !isDestroyed) navigateToMain()
            }
        }
    }

    /**
     * 应用内下载并安装 APK。
     *
     * 前置条件：用户已授权"安装未知来源应用"。
     * 如未授权，弹出引导对话框跳转到系统设置，或改用浏览器下载。
     *
     * 安装入口：FileProvider content:// URI。
     *
     * @param url 下载地址，失败时也用于浏览器下载
     * @param versionName 用于弹窗标题展示
     * @param forceUpdate 是否强制更新（影响弹窗能否关闭、是否继续进入主页）
     */
    internal fun startInAppUpdate(url: String, versionName: String, forceUpdate: Boolean) {
        // ── 检查安装来源权限 ──
        if (!packageManager.canRequestPackageInstalls()) {
            // For a forced update the dialog is not cancelable, so the user must choose between
            // settings and the browser.
            AlertDialog.Builder(this)
                .setTitle("需要安装权限")
                .setMessage(
                    "请在设置中允许「许查查」安装未知来源应用，才能直接在 APP 内更新。\n\n" +
                    "也可以选择通过浏览器下载安装。"
                )
                .setPositiveButton("去开启") { _, _ ->
                    try {
                        // This opens the per-app unknown-sources screen for this package. If no
                        // activity handles it, the catch sends the user to the browser instead.
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                        )
                    } catch (_: Exception) {
                        fallbackToBrowser(url)
                    }
                    // A non-forced update continues into the app after opening settings. A forced
                    // one stays on the splash and goes on when the user comes back.
                    if (!forceUpdate) navigateToMain()
                    else resumeUpdate = { startInAppUpdate(url, versionName, forceUpdate) }
                }
                .setNegativeButton("浏览器下载") { _, _ -> fallbackToBrowser(url) }
                .setCancelable(!forceUpdate)
                .show()
            // The download only starts when install permission is granted: for a forced update,
            // onResume starts it once the user is back from granting it in settings.
            return
        }

        // Reached only when installs are already allowed, both on the first tap and when onResume
        // retries a forced update.
        showDownloadDialog(url, versionName, forceUpdate)
    }

    /** 展示下载进度对话框，完成后触发安装 */
    private fun showDownloadDialog(url: String, versionName: String, forceUpdate: Boolean) {
        val tvStatus = TextView(this).apply {
            text = "准备下载…"
            gravity = android.view.Gravity.CENTER
            textSize = 13f
            setTextColor(Color.parseColor("#757575"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() }
        }
        // A range of 0 to 100 matches the integer percent computed in the download loop.
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            isIndeterminate = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts dp to pixels: at density 2.0, 24 dp gives 48 px and 8 dp gives 16 px.
            setPadding(
                (24 * resources.displayMetrics.density).toInt(),
                (16 * resources.displayMetrics.density).toInt(),
                (24 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
            )
            addView(progressBar)
            addView(tvStatus)
        }

        // Never cancelable. A forced update gets no button, so only the success or failure path
        // below closes it.
        val dlDialog = AlertDialog.Builder(this)
            .setTitle("下载更新 v$versionName")
            .setView(container)
            .setCancelable(false)
            .apply {
                if (!forceUpdate) {
                    setNegativeButton("后台继续") { d, _ ->
                        d.dismiss()
                        // Navigation is guarded because the download can outlive the activity.
                        if (!isFinishing && !isDestroyed) navigateToMain()
                    }
                }
            }
            .show()

        // Not the activity's scope: "后台继续" finishes the splash, and the download and install
        // must go on after it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 缓存到 getExternalCacheDir()，无需额外存储权限
                val cacheDir = getExternalCacheDir() ?: cacheDir
                // A fixed name means each download overwrites the previous file.
                val apkFile = File(cacheDir, "dranorel_update.apk")

                // The read timeout limits each wait between socket reads, not the whole transfer.
                val httpClient = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build()

                val response = httpClient.newCall(
                    Request.Builder().url(url).build()
                ).execute()

                // Non-2xx codes close the response and throw, which leads to the failure dialog
                // and the browser fallback.
                if (!response.isSuccessful) {
                    response.close()
                    throw Exception("HTTP ${response.code}")
                }

                val body = response.body ?: throw Exception("空响应体")
                // contentLength is -1 when the server sends no length. The total > 0 guard then
                // skips every progress update, and the bar stays at 0.
                val total = body.contentLength()

                apkFile.outputStream().use { out ->
                    body.byteStream().use { ins ->
                        val buf = ByteArray(8192)
                        var n: Int
                        var downloaded = 0L
                        while (ins.read(buf).also { n = it } != -1) {
                            out.write(buf, 0, n)
                            downloaded += n
                            if (total > 0) {
                                // The multiply happens before the divide in Long. For example,
                                // 5,242,880 of 20,971,520 bytes gives 25 and shows "25%  （5.0 MB /
                                // 20.0 MB）".
                                val percent = (downloaded * 100 / total).toInt()
                                val dlMb  = "%.1f".format(downloaded / 1024f / 1024f)
                                val totalMb = "%.1f".format(total / 1024f / 1024f)
                                // Each chunk of up to 8 KB switches to the main thread, because
                                // views can only be touched there.
                                withContext(Dispatchers.Main) {
                                    progressBar.progress = percent
                                    tvStatus.text = "$percent%  （$dlMb MB / $totalMb MB）"
                                }
                            }
                        }
                    }
                }

                // Verification runs after the file is complete and before the installer sees it. A
                // mismatch deletes the file and takes the failure path.
                if (!isSameSignedPackage(apkFile)) {
                    apkFile.delete()
                    throw Exception("安装包校验失败")
                }

                withContext(Dispatchers.Main) {
                    // After "后台继续" the splash is gone; the installer still opens, in its own task.
                    if (!isFinishing && !isDestroyed) dlDialog.dismiss()
                    // installApk runs even when the splash has finished. It has its own fallback,
                    // so an installer that cannot start ends in the browser.
                    installApk(apkFile, url)
                }
            } catch (e: Exception) {
                Log.e(TAG, "APK 下载失败: ${e.message}")
                withContext(Dispatchers.Main) {
                    // After the splash is gone no dialog can be shown, so a failure is only logged
                    // and the browser is not opened.
                    if (!isFinishing && !isDestroyed) {
                        dlDialog.dismiss()
                        AlertDialog.Builder(this@SplashActivity)
                            .setTitle("下载失败")
                            .setMessage("网络异常（${e.message}），将通过浏览器打开下载页。")
                            .setPositiveButton("确定") { _, _ -> fallbackToBrowser(url) }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }
    }

    /** 下载的安装包须与当前应用包名一致，且由相同的签名证书签发 */
    private fun isSameSignedPackage(apkFile: File): Boolean {
        val pm = packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null archive result means the file could not be parsed as a package, which counts
            // as a mismatch.
            val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != packageName) return false
            val info = archive.signingInfo ?: return false
            // With several signers, every one of them must be held by the installed app. With a
            // single signer, any certificate in its rotation history is enough, so an APK signed
            // with a rotated key still matches.
            val signers = if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
            if (signers.isNullOrEmpty()) return false
            if (info.hasMultipleSigners()) {
                signers.all { pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
            } else {
                signers.any { pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
            }
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES)
                ?: return false
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val archiveSigs = archive.signatures
            @Suppress("DEPRECATION")
            val installedSigs = installed.signatures
            archive.packageName == packageName &&
                !archiveSigs.isNullOrEmpty() && !installedSigs.isNullOrEmpty() &&
                archiveSigs.toSet() == installedSigs.toSet()
        }
    }

    /**
     * 触发包安装器（FileProvider content:// URI），失败时降级到浏览器下载。
     */
    internal fun installApk(apkFile: File, fallbackUrl: String) {
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws when no
            // provider with that authority covers the file, and the catch turns that into the
            // browser fallback.
            val apkUri: Uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                apkFile
            )
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, which no other app could
                // read otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) {
            Log.e(TAG, "安装器启动失败，降级浏览器: ${e.message}")
            fallbackToBrowser(fallbackUrl)
        }
    }

    /**
     * Failures here are only logged, for example when no app can open the URL, so every caller
     * simply stays where it is.
     */
    internal fun fallbackToBrowser(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.e(TAG, "浏览器启动失败: ${e.message}")
        }
    }
}
