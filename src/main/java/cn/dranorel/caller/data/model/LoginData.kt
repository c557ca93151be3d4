/*
 * Login result: the token, its expiry and both info objects are required, while features, brand
 * and sign key may be null.
 */
package cn.dranorel.caller.data.model

data class LoginData(
    val token: String,
    val expire_time: Long,
    val agent_info: AgentInfo,
    val company_info: CompanyInfo,
    val features: Map<String, Any>?,
    val oem_brand: OemBrand?,
    val sign_key: String?
)
