package cn.dranorel.caller.data.model

// ─── 拨号任务 ───────────────────────────────────────────────────────
data class TaskDialSettings(
    val dial_interval: Int = 5,
    val sim_slot: Int = 0,
    val anti_block_mode: Int = 0,
    val max_daily_calls: Int = 200,
    val show_report_popup: Int = 1
)
