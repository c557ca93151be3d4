package cn.dranorel.caller.data.model

/**
 * 会员登录响应
 */
data class MemberLoginData(
    val token: String = "",
    val expire_time: Long = 0,
    val member: MemberInfo? = null,
    val has_call_permission: Boolean = false,
    val can_use_call: Boolean = false,
    val company: MemberCompany? = null
)
