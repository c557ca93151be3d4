package cn.dranorel.caller.data.model

/**
 * 会员登录请求
 */
data class MemberLoginRequest(
    val phone: String,
    val password: String
)
