/*
 * Groups client-side crypto helpers with checks of the runtime environment. encryptPassword
 * AES-CBC encrypts with the fixed key and IV and returns Base64, while generateSign joins four
 * fields with "|" and hashes them through md5, which returns lowercase hex. Each detector returns
 * a Boolean on its own, and checkSecurity runs all five and turns the positives into risk codes.
 * isSignatureValid and getSignatureHash derive the same hash from the first signer, so the value
 * getSignatureHash reports is what RELEASE_SIGN_HASH must hold.
 */
package cn.dranorel.caller.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.util.Base64
import cn.dranorel.caller.BuildConfig
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {

    // AES 加密密钥与向量（客户端固定值，16 字节）
    private const val AES_KEY = "REPLACE_WITH_KEY"
    /**
     * Both strings become UTF-8 bytes, so any replacement must encode to a valid AES key length
     * and exactly 16 IV bytes; a non-ASCII character takes several bytes.
     */
    private const val AES_IV = "REPLACE_WITH_IV_"
    /**
     * Compared in release builds with the 32-character lowercase hex that md5 produces; any other
     * content makes isSignatureValid return false.
     */
    private const val RELEASE_SIGN_HASH = "FILL_IN_AFTER_FIRST_RELEASE_BUILD"

    /**
     * AES 加密密码
     */
    fun encryptPassword(password: String): String {
        val key = SecretKeySpec(AES_KEY.toByteArray(Charsets.UTF_8), "AES")
        val iv = IvParameterSpec(AES_IV.toByteArray(Charsets.UTF_8))
        // PKCS5 padding always adds 1 to 16 bytes: a 5-byte password becomes one 16-byte block,
        // which Base64 encodes to 24 characters.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        val encrypted = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * 生成请求签名（MD5）
     */
    fun generateSign(url: String, timestamp: String, token: String, signKey: String): String {
        // With url "/a", timestamp "1", token "t" and signKey "k", the hashed text is "/a|1|t|k".
        val raw = "$url|$timestamp|$token|$signKey"
        return md5(raw)
    }

    fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // %02x on a Byte prints negative values as unsigned, so -1 gives "ff"; the 16-byte digest
        // always yields 32 characters.
        return md.digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Root 检测
     */
    fun isRooted(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/data/local/su"
        )
        for (path in paths) {
            if (File(path).exists()) return true
        }
        // 检查 su 命令
        try {
            // Any output from "which su" counts as root; if the command can't run, the exception
            // is swallowed and the method falls through to false.
            val process = Runtime.getRuntime()
                .exec(arrayOf("which", "su"))
            val result = process.inputStream.bufferedReader().use { it.readText() }
            process.destroy()
            if (result.isNotEmpty()) return true
        } catch (e: Exception) {
            // ignore
        }
        return false
    }

    /**
     * Frida 检测
     */
    fun isFridaDetected(): Boolean {
        // 检查 Frida 默认端口
        val fridaPorts = intArrayOf(27042, 27043)
        for (port in fridaPorts) {
            try {
                val socket = Socket()
                // Blocks for up to 200 ms per port; a refused or timed-out connect throws and
                // moves on, while a listener on either port returns true.
                socket.connect(InetSocketAddress("127.0.0.1", port), 200)
                socket.close()
                return true
            } catch (e: Exception) {
                // 端口未使用
            }
        }
        // 检查当前进程内存映射中的 frida 库
        try {
            val maps = File("/proc/self/maps").readText()
            if (maps.contains("frida") || maps.contains("gadget")) return true
        } catch (e: Exception) {
            // ignore
        }
        return false
    }

    /**
     * 调试器检测
     */
    fun isDebuggerAttached(): Boolean {
        return Debug.isDebuggerConnected() ||
                Debug.waitingForDebugger()
    }

    /**
     * 签名校验
     * 验证当前 APK 签名 MD5 与预期值一致
     *
     * 首次发布后更新 RELEASE_SIGN_HASH 为真实签名值
     * Debug 模式下跳过校验
     */
    fun isSignatureValid(context: Context): Boolean {
        // Debug builds return before any package lookup, so RELEASE_SIGN_HASH only matters in
        // release.
        if (BuildConfig.DEBUG) return true  // Debug 模式跳过
        return try {
            // API 28 and later read signingInfo, older versions the deprecated signatures array;
            // both keep only the first signer, and a null signer yields false.
            val sig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                pkgInfo.signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
                pkgInfo.signatures?.firstOrNull()
            }
            sig?.let {
                // The certificate bytes are hex-encoded first and that text is hashed, not the raw
                // bytes; getSignatureHash must keep this exact derivation.
                val md5 = md5(it.toByteArray().joinToString("") { b -> "%02x".format(b) })
                md5 == RELEASE_SIGN_HASH
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取签名 MD5（调试用，用于首次发布后更新 RELEASE_SIGN_HASH）
     */
    fun getSignatureHash(context: Context): String {
        return try {
            val sig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                pkgInfo.signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
                pkgInfo.signatures?.firstOrNull()
            }
            // Unlike isSignatureValid, this is not skipped in debug builds, so it reports the
            // debug certificate's hash there; "null" means no signer was found.
            sig?.let { md5(it.toByteArray().joinToString("") { b -> "%02x".format(b) }) } ?: "null"
        } catch (e: Exception) {
            "error: ${e.message}"
        }
    }

    /**
     * Xposed 框架检测
     */
    fun isXposedDetected(): Boolean {
        try {
            for (stack in Thread.currentThread().stackTrace) {
                val cls = stack.className
                if (cls.contains("de.robv.android.xposed") || cls.contains("com.saurik.substrate")) {
                    return true
                }
            }
        } catch (e: Exception) { }
        return try {
            Class.forName("de.robv.android.xposed.XposedBridge")
            true
        } catch (e: ClassNotFoundException) { false }
    }

    /**
     * 综合安全检查
     * 返回: 安全风险码列表（空=通过）
     */
    fun checkSecurity(context: Context): List<String> {
        // Every check runs with no short-circuit, and codes keep this order: a release build with
        // a valid signature on a rooted device with a debugger attached gives [root, debugger].
        val risks = mutableListOf<String>()
        if (!isSignatureValid(context)) risks.add("tampered")
        if (isRooted()) risks.add("root")
        if (isXposedDetected()) risks.add("xposed")
        if (isFridaDetected()) risks.add("frida")
        if (isDebuggerAttached()) risks.add("debugger")
        return risks
    }
}
