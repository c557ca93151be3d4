package cn.dranorel.caller.data.model

/** 核对账号返回：哪些公司有账号 */
data class CheckAccountData(
    val companies: List<CompanyOption>,
    val count: Int
)
