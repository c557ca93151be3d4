package cn.dranorel.caller.data.model

/**
 * 会员信息
 */
data class MemberInfo(
    val id: Int = 0,
    val phone: String = "",
    val nickname: String? = "",
    val avatar: String? = "",
    val vip_level: Int = 0,
    val vip_expire: Long = 0,
    val balance: String? = "0.00",
    val created_at: Long = 0
)
