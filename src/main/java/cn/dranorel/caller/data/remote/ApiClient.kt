/*
 * Builds one Retrofit ApiService whose OkHttp client adds a bearer token, device headers, a
 * timestamped signature and an encryption version to each request, and post-processes each
 * response. Interceptors run in the order added on the way out and in reverse on the way back, so
 * the crypto interceptor, added last, sees the raw response first and decrypts it before the
 * token-expiry check parses it. Token, sign key, device id and session type are read from
 * PrefsManager on each request, so later changes apply without rebuilding the client.
 */
package cn.dranorel.caller.data.remote

import android.os.Build
import cn.dranorel.caller.BuildConfig
import cn.dranorel.caller.data.local.PrefsManager
import cn.dranorel.caller.util.ApiCrypto
import cn.dranorel.caller.util.SecurityUtils
import cn.dranorel.caller.util.SessionGuard
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(
    private val prefs: PrefsManager
) {
    /**
     * Lazy, so the client and its interceptor chain are built once, on first access to service.
     */
    val service: ApiService by lazy { createService() }

    private fun createService(): ApiService {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor())
            .addInterceptor(deviceInterceptor())
            .addInterceptor(signInterceptor())
            .addInterceptor(tokenExpireInterceptor())

        // 证书固定（release 包），防止中间人攻击
        // ⚠️ 部署前必须替换为真实证书 pin：
        //   获取方法: openssl s_client -connect <host>:443 | openssl x509 -pubkey -noout | openssl pkey -pubin -outform der | openssl dgst -sha256 -binary | openssl enc -base64
        if (!BuildConfig.DEBUG) {
            // Only non-debug builds pin; their connections to the listed host fail unless its
            // chain carries a matching public-key hash.
            builder.certificatePinner(
                CertificatePinner.Builder()
                    .add("app-server.example", "sha256/REPLACE_WITH_REAL_PIN_FROM_OPENSSL_CMD=")
                    .build()
            )
        }

        // 开发环境日志
        if (BuildConfig.DEBUG) {
            // Added after auth, device and sign, so logged requests already carry those headers,
            // with the Authorization value masked.
            builder.addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                redactHeader("Authorization")
            })
        }

        // 内层：加密解密拦截器
        builder.addInterceptor(cryptoInterceptor())

        val okHttp = builder.build()

        // Retrofit requires API_BASE_URL to end with a slash; otherwise baseUrl throws while the
        // service is built.
        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * 设备标识拦截器：每次请求自动携带设备ID和型号
     */
    private fun deviceInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("X-Device-Id", prefs.deviceId)
            .header("X-Device-Model", Build.MODEL)
            .header("X-OS-Version", "Android ${Build.VERSION.RELEASE}")
            .build()
        chain.proceed(request)
    }

    /**
     * 认证拦截器：自动携带 Bearer Token
     */
    private fun authInterceptor(): Interceptor = Interceptor { chain ->
        val original = chain.request()
        val token = prefs.token
        // With an empty token the request passes on unchanged and carries no Authorization header.
        val request = if (token.isNotEmpty()) {
            original.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            original
        }
        chain.proceed(request)
    }

    /**
     * 签名拦截器：自动添加 X-Timestamp + X-Sign 请求头
     * 密钥未加载时降级使用静态签名
     */
    private fun signInterceptor(): Interceptor = Interceptor { chain ->
        val original = chain.request()
        // Whole seconds, e.g. 1700000000123 ms becomes "1700000000"; the same string is signed and
        // sent.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The full URL, query string included, is signed; the body is not passed to the signer.
        val url = original.url.toString()
        val token = prefs.token
        val signKey = prefs.signKey

        // A loaded sign key makes the signature cover the token too; otherwise url and timestamp
        // are hashed with MD5, and X-Sign-Type reports which branch ran.
        val sign = if (signKey.isNotEmpty()) {
            SecurityUtils.generateSign(url, timestamp, token, signKey)
        } else {
            SecurityUtils.md5("${url}|${timestamp}|YOUR_STATIC_SIGN_SECRET")
        }

        val request = original.newBuilder()
            .header("X-Timestamp", timestamp)
            .header("X-Sign", sign)
            .header("X-App-Version", BuildConfig.VERSION_NAME)
            .header("X-Sign-Type", if (signKey.isNotEmpty()) "dynamic" else "static")
            .build()

        chain.proceed(request)
    }

    /**
     * 加密拦截器：声明加密版本 + 响应体解密（内层）
     */
    private fun cryptoInterceptor(): Interceptor = Interceptor { chain ->
        val builder = chain.request().newBuilder()
            .header("X-Enc-Ver", ApiCrypto.CURRENT_VER.toString())
        val response = chain.proceed(builder.build())
        // X-Enc must parse as an integer, which becomes the decrypt version; a missing or
        // non-numeric header leaves the response untouched.
        val respXEnc = response.header("X-Enc")?.toIntOrNull()
        if (respXEnc != null && response.body != null) {
            try {
                val plainBody = ApiCrypto.decrypt(respXEnc, response.body!!.string())
                if (plainBody != null) {
                    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                    val newBody = plainBody.toResponseBody(mediaType)
                    // The plaintext becomes a UTF-8 JSON body and X-Enc is dropped, so outer
                    // interceptors and Gson see an ordinary JSON response.
                    return@Interceptor response.newBuilder().body(newBody).removeHeader("X-Enc").build()
                }
            } catch (e: Exception) {}
        }
        response
    }

    private fun tokenExpireInterceptor(): Interceptor = Interceptor { chain ->
        val req = chain.request()
        val resp = chain.proceed(req)
        if (resp.isSuccessful) {
            val url = req.url.toString()
            // Auth URLs are excluded first, which matters because "m=appauth" also contains
            // "m=app".
            val isAuthEndpoint = url.contains("m=appauth") ||
                                 url.contains("/api/v1/auth/")
            if (!isAuthEndpoint) {
                val isMemberApi = url.contains("/api/v1/")
                val isAgentApi  = url.contains("m=app")
                // A "member" session watches "/api/v1/" URLs but not "m=app" ones; any other
                // session type watches both.
                val shouldWatch = when (prefs.sessionType) {
                    "member" -> isMemberApi
                    "agent"  -> isAgentApi
                    else     -> isMemberApi || isAgentApi
                }
                if (shouldWatch) {
                    try {
                        // peekBody copies at most 4096 bytes without consuming the body; a longer
                        // body is cut, fails JSON parsing and triggers no logout.
                        val body = resp.peekBody(4096).string()
                        val json = JSONObject(body)
                        val code = json.optInt("code", -1)
                        // Only a JSON code of 401 inside an HTTP-successful response forces
                        // logout.
                        if (code == 401) {
                            SessionGuard.forceLogout(code, json.optString("msg", ""))
                        }
                    } catch (e: Exception) {}
                }
            }
        }
        resp
    }
}
