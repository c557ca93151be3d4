package cn.dranorel.caller.data.model

// ─── 号码查询结果 ───

data class MarkQueryData(
    val phone: String? = "",
    val location: String? = "",
    val type: String? = "",
    val tip: String? = "",
    val is_vip: Boolean = false,
    val query_remaining: Int = -1,  // 剩余额度, -1=未知
    val querying: Boolean = false,
    val marked_count: Int = 0,
    val platform_count: Int = 0,
    val marks: List<MarkItem>? = emptyList(),
    val paid: Boolean = false,
    val paid_type: String? = "",
    // 预付费
    val need_pay: Boolean = false,
    val query_price: Double = 0.0,
    val valid_days: Int = 9,
)
