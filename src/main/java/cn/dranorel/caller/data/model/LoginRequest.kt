/*
 * Login credentials plus device details. Device model and OS version are read from
 * android.os.Build each time an instance is built without them, and app version defaults to empty.
 */
package cn.dranorel.caller.data.model

data class LoginRequest(
    val company_code: String,
    val username: String,
    val password: String,
    val device_id: String,
    val device_model: String = android.os.Build.MODEL,
    val os_version: String = "Android ${android.os.Build.VERSION.RELEASE}",
    val app_version: String = ""
)
