package cn.dranorel.caller.data.model

// ─── 统计 ───────────────────────────────────────────────────────────
data class TodayStatData(
    val today_calls: Int,
    val today_connected: Int,
    val connect_rate: Float,
    val total_duration: Int,
    val avg_duration: Int,
    val intention_a: Int,
    val intention_b: Int,
    val active_tasks: List<ActiveTask>
)
