/*
 * Generic Gson-mapped wrapper holding a status code, a message and a payload that may be null.
 */
package cn.dranorel.caller.data.model

import com.google.gson.annotations.SerializedName

/**
 * 统一 API 响应格式
 */
data class ApiResponse<T>(
    @SerializedName("code")
    val code: Int,
    @SerializedName("msg")
    val msg: String,
    @SerializedName("data")
    val data: T?
) {
    /**
     * Only code 0 counts as success; any other value means failure.
     */
    val isSuccess: Boolean get() = code == 0
}
