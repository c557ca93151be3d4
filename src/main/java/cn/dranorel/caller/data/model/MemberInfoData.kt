package cn.dranorel.caller.data.model

/**
 * 会员信息响应（含企业信息）
 */
data class MemberInfoData(
    val member: MemberInfo? = null,
    val has_call_permission: Boolean = false,
    val can_use_call: Boolean = false,
    val company: MemberCompany? = null
)
