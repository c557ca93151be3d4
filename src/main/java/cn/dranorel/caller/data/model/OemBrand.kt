package cn.dranorel.caller.data.model

/**
 * OEM品牌信息
 */
data class OemBrand(
    val brand_name: String?,
    val theme_color: String?,
    val logo_url: String?,
    val app_name: String?
)
