/*
 * Request to save a phone number as a customer; only phone is required.
 */
package cn.dranorel.caller.data.model

data class SaveAsCustomerReq(
    val phone: String,              // 手机号
    val name: String = "",          // 姓名
    val intention: String = "",     // 意向级别
    val call_log_id: Int = 0        // 关联通话记录ID
)
