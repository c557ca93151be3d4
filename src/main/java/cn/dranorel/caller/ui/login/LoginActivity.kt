/*
 * Agent login screen with two routes to a company code. A typed code logs in at once. Without one,
 * the username and password go to the check-account call first, and the number of companies it
 * returns decides the next step: none asks for a code, one logs in with it, and several fill a
 * spinner that the next tap of the login button reads. doLogin sends the credentials with the
 * device ID and version name. On success it stores the session as an agent session and replaces
 * this screen with MainActivity. setLoading disables the button while a request runs, and every
 * failure path enables it again.
 */
package cn.dranorel.caller.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.dranorel.caller.App
import cn.dranorel.caller.BuildConfig
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CompanyOption
import cn.dranorel.caller.data.model.LoginRequest
import cn.dranorel.caller.ui.main.MainActivity

import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.launch

/**
 * 坐席登录页
 * - 填写企业编码：直接登录
 * - 未填企业编码：先核对账号（check_account），唯一公司直接登录，多个公司时显示公司选择
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etCompanyCode: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var tilCompanyCode: TextInputLayout
    private lateinit var tilUsername: TextInputLayout
    private lateinit var tilPassword: TextInputLayout
    private lateinit var layoutCompanySelect: View
    private lateinit var spinnerCompany: Spinner
    private lateinit var btnLogin: Button

    /** check_account 返回的可选公司，与 spinnerCompany 的下标一一对应 */
    private var companies: List<CompanyOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etCompanyCode       = findViewById(R.id.et_company_code)
        etUsername          = findViewById(R.id.et_username)
        etPassword          = findViewById(R.id.et_password)
        tilCompanyCode      = findViewById(R.id.til_company_code)
        tilUsername         = findViewById(R.id.til_username)
        tilPassword         = findViewById(R.id.til_password)
        layoutCompanySelect = findViewById(R.id.layout_company_select)
        spinnerCompany      = findViewById(R.id.spinner_company)
        btnLogin            = findViewById(R.id.btn_login)

        // The company selection stays hidden until a check returns more than one company.
        layoutCompanySelect.visibility = View.GONE
        btnLogin.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val companyCode = etCompanyCode.text.toString().trim()
        val username = etUsername.text.toString().trim()
        // The password is not trimmed, unlike the other fields, so spaces count.
        val password = etPassword.text.toString()

        // Errors are cleared on each attempt, so only the current problem is shown.
        tilCompanyCode.error = null
        tilUsername.error = null
        tilPassword.error = null
        // The username is checked before the password, and only the first missing field is
        // flagged.
        if (username.isEmpty()) { tilUsername.error = "请输入用户名"; return }
        if (password.isEmpty()) { tilPassword.error = "请输入密码"; return }

        when {
            // A typed company code wins over the selection list.
            companyCode.isNotEmpty() -> doLogin(companyCode, username, password)
            // Once the spinner is shown, later taps log in with the selected company instead of
            // checking the account again.
            layoutCompanySelect.visibility == View.VISIBLE && companies.isNotEmpty() -> {
                // selectedItemPosition is -1 when nothing is selected. coerceIn turns that into 0,
                // and any position past the end into the last index.
                val pos = spinnerCompany.selectedItemPosition.coerceIn(0, companies.size - 1)
                doLogin(companies[pos].company_code, username, password)
            }
            else -> checkAccount(username, password)
        }
    }

    /** 核对账号所属公司 */
    private fun checkAccount(username: String, password: String) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val resp = App.instance.apiClient.service.checkAccount(
                    mapOf("username" to username, "password" to password)
                )
                // Null data is treated as an empty company list.
                val list = resp.data?.companies ?: emptyList()
                // A refused check shows its message and stops before the list is used.
                if (!resp.isSuccess) {
                    setLoading(false)
                    Toast.makeText(this@LoginActivity, resp.msg.ifEmpty { "登录失败" }, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                when (list.size) {
                    0 -> {
                        setLoading(false)
                        tilCompanyCode.error = "请输入企业编码"
                        Toast.makeText(this@LoginActivity, "未找到该账号所属公司", Toast.LENGTH_SHORT).show()
                    }
                    // The button stays disabled here, because doLogin sets the loading state again
                    // and clears it only on failure.
                    1 -> doLogin(list[0].company_code, username, password)
                    else -> {
                        // Loading is cleared before the spinner appears, so the user can press
                        // login again after choosing a company.
                        setLoading(false)
                        showCompanySelect(list)
                    }
                }
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@LoginActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showCompanySelect(list: List<CompanyOption>) {
        // Stored so attemptLogin can map a spinner position back to a company code. The names
        // below are in the same order as this list.
        companies = list
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, list.map { it.company_name })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCompany.adapter = adapter
        layoutCompanySelect.visibility = View.VISIBLE
        Toast.makeText(this, "该账号属于多个公司，请选择后登录", Toast.LENGTH_SHORT).show()
    }

    private fun doLogin(companyCode: String, username: String, password: String) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val prefs = App.instance.prefs
                val resp = App.instance.apiClient.service.login(
                    LoginRequest(
                        company_code = companyCode,
                        username = username,
                        password = password,
                        device_id = prefs.deviceId,
                        app_version = BuildConfig.VERSION_NAME
                    )
                )
                val data = resp.data
                if (resp.isSuccess && data != null) {
                    // The session is stored before the next screen starts.
                    prefs.saveAgentLogin(data)
                    prefs.sessionType = "agent"
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // finish removes the login screen from the back stack, so pressing Back on the
                    // main screen does not return here.
                    finish()
                } else {
                    // A refused login keeps the page and the typed values.
                    setLoading(false)
                    Toast.makeText(this@LoginActivity, resp.msg.ifEmpty { "登录失败" }, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@LoginActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        btnLogin.isEnabled = !loading
        // The label switches between the logging-in text and the normal button text.
        btnLogin.text = getString(if (loading) R.string.login_logging else R.string.login_btn)
    }
}
