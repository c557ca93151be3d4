/*
 * Encrypts and decrypts strings with a scheme (transform, key text, IV text) looked up by version
 * number, so both directions use the same settings for a given version. Each call builds a fresh
 * Cipher, so the object keeps no mutable state between calls. Base64 wraps the ciphertext on both
 * sides. An unknown version, or any cipher or Base64 error, yields null instead of an exception.
 */
package cn.dranorel.caller.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 接口加密编解码工具
 *
 * 设计要点：
 * - 当前密文版本号 CURRENT_VER 是 v1。
 * - 解码器通过版本号查表取方案（算法 + Key + IV），不存在的版本号直接返回 null。
 */
object ApiCrypto {

    /** 当前使用的密文版本号 */
    const val CURRENT_VER = 1

    /**
     * Key and IV are stored as text and turned into UTF-8 bytes on every call, so their byte
     * length must be 16 (AES-128) for the key and 16 for the CBC IV, or init throws and the caller
     * gets null.
     */
    private data class Scheme(
        val transform: String,
        val key: String,
        val iv: String
    )

    private val schemes: Map<Int, Scheme> = mapOf(
        CURRENT_VER to Scheme(
            transform = "AES/CBC/PKCS5Padding",
            key = "YOUR_AES_KEY_16B",      // 16 字节
            iv = "YOUR_AES_IV_16B_"        // 16 字节
        )
    )

    /**
     * 按版本号解密 base64 字符串，解密失败返回 null。
     */
    fun decrypt(ver: Int, base64Body: String): String? {
        /**
         * An unknown version returns null before any cipher work starts.
         */
        val scheme = schemes[ver] ?: return null
        return try {
            val cipher = Cipher.getInstance(scheme.transform)
            val key = SecretKeySpec(scheme.key.toByteArray(Charsets.UTF_8), "AES")
            val iv = IvParameterSpec(scheme.iv.toByteArray(Charsets.UTF_8))
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            val cipherBytes = Base64.decode(base64Body, Base64.DEFAULT)
            // A wrong key, IV or corrupted input usually fails the PKCS5 padding check here; the
            // exception is caught below and becomes null.
            val plainBytes = cipher.doFinal(cipherBytes)
            String(plainBytes, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /** 按版本号加密明文 → base64 密文，失败返回 null */
    fun encrypt(ver: Int, plain: String): String? {
        val scheme = schemes[ver] ?: return null
        return try {
            val cipher = Cipher.getInstance(scheme.transform)
            val key = SecretKeySpec(scheme.key.toByteArray(Charsets.UTF_8), "AES")
            val iv = IvParameterSpec(scheme.iv.toByteArray(Charsets.UTF_8))
            cipher.init(Cipher.ENCRYPT_MODE, key, iv)
            val cipherBytes = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            // NO_WRAP gives one line with no newline; for example, a 20-byte plaintext pads to 32
            // bytes, which encodes to 44 Base64 characters.
            Base64.encodeToString(cipherBytes, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }
}
