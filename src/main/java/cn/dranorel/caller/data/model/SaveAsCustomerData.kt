/*
 * Reply to a save-as-customer call; customer_id defaults to 0 when not given.
 */
package cn.dranorel.caller.data.model

data class SaveAsCustomerData(val customer_id: Int = 0)  // 接口返回客户ID
