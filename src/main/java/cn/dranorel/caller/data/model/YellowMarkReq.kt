package cn.dranorel.caller.data.model

// ==================== 黄页云查询 ====================
data class YellowMarkReq(
    val phone: String,
    val category_code: String,
    val custom_label: String = ""
)
