package cn.dranorel.caller.data.model

/**
 * 我的企业列表数据
 */
data class MyCompaniesData(
    val list: List<MyCompany> = emptyList()
)
