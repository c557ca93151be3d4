package cn.dranorel.caller.data.model

/**
 * 拨号规则配置
 */
data class DialRules(
    val max_calls_per_day: Int = 200,
    val max_calls_per_hour: Int = 40,
    val min_interval: Int = 15,
    val call_time_start: String = "09:00",
    val call_time_end: String = "18:00",
    val allow_custom_mark: Int = 1,
    val intercept_block_threshold: Int = 3,
    val intercept_high_risk_cnt: Int = 10,
    val intercept_categories: List<InterceptCategory> = emptyList()
)
