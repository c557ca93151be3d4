/*
 * Groups a customer with its call logs and follows; customer may be null, while both lists are
 * required.
 */
package cn.dranorel.caller.data.model

data class CustomerDetailData(
    val customer: CustomerInfo?,
    val call_logs: List<CustomerCallLog>,
    val follows: List<CustomerFollow>
)
