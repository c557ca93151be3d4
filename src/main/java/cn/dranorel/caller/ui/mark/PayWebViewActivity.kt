/*
 * Shows a payment page in a WebView, loading either a URL or an HTML string taken from the
 * launching intent, with the pay-type extra choosing between them. setupWebView attaches the
 * settings and clients before anything loads. The WebView client keeps http and https navigation
 * inside the view and sends wallet-app schemes and other schemes to the system as ACTION_VIEW
 * intents. The progress bar is driven by both the page start and finish callbacks and the chrome
 * client's progress reports. Back steps through the WebView history before it closes the screen,
 * and onDestroy tears the WebView down.
 */
package cn.dranorel.caller.ui.mark

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.dranorel.caller.R

/**
 * 支付WebView界面
 * 支持两种模式：
 * 1. url模式：直接打开支付链接
 * 2. form模式：加载包含自动提交表单的HTML
 */
class PayWebViewActivity : AppCompatActivity() {

    /**
     * These three views are assigned in onCreate right after setContentView; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTitle: TextView

    companion object {
        const val EXTRA_PAY_URL = "pay_url"
        const val EXTRA_PAY_TYPE = "pay_type"  // "url" 或 "form"
        const val EXTRA_FORM_HTML = "form_html"
        const val EXTRA_TITLE = "title"

        const val PAY_TYPE_URL = "url"
        const val PAY_TYPE_FORM = "form"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_webview)

        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)
        tvTitle = findViewById(R.id.tv_title)

        val title = intent.getStringExtra(EXTRA_TITLE) ?: "支付"
        tvTitle.text = title

        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        // This runs before either load call, so the first request already has JavaScript, the
        // custom user agent and the navigation handling in place.
        setupWebView()

        // Any value other than "form", including a missing extra, falls through to URL mode.
        val payType = intent.getStringExtra(EXTRA_PAY_TYPE) ?: PAY_TYPE_URL
        if (payType == PAY_TYPE_FORM) {
            val html = intent.getStringExtra(EXTRA_FORM_HTML) ?: ""
            if (html.isNotEmpty()) {
                // With a null base URL, relative URLs in the HTML have no real origin to resolve
                // against, so the form's target must be absolute.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            } else {
                // An empty or missing payload closes the screen at once; nothing is loaded.
                Toast.makeText(this, "支付数据异常", Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            val url = intent.getStringExtra(EXTRA_PAY_URL) ?: ""
            if (url.isNotEmpty()) {
                // Extra headers passed to loadUrl go only with this first request, not with later
                // navigations the page makes.
                val extraHeaders = mapOf("Referer" to "https://app.example")
                webView.loadUrl(url, extraHeaders)
            } else {
                Toast.makeText(this, "支付链接异常", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // An HTTPS payment page may not pull in plain-HTTP subresources.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends a fixed token and keeps the device's default user agent in front of it.
            userAgentString = userAgentString + " DranoRel/1.1.0"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no request or URL, returning false lets the WebView handle the navigation
                // itself.
                val url = request?.url?.toString() ?: return false

                // 处理支付协议链接（微信、支付宝）
                if (url.startsWith("weixin://") || url.startsWith("alipay://") || url.startsWith("alipays://")) {
                    // If no installed app handles the scheme, startActivity throws and the user
                    // sees the toast; returning true in both cases stops the WebView from trying
                    // to load the scheme as a page.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@PayWebViewActivity, "未安装对应支付App，请选择其他支付方式", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                // 处理普通 HTTP/HTTPS 链接，在WebView内打开
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // False lets the WebView carry on loading the link in place.
                    return false
                }

                // 其他协议尝试系统打开
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    // 忽略
                }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // Progress runs 0 to 100, so hiding the bar at 100 matches what onPageFinished
                // does.
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onBackPressed() {
        // Redirects and form posts build up history, so back leaves the screen only when that
        // history is used up.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super so its native resources are freed while the
        // activity still exists.
        webView.destroy()
        super.onDestroy()
    }
}
