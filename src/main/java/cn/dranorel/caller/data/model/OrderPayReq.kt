/*
 * Pairs an order id with a pay method; neither has a default.
 */
package cn.dranorel.caller.data.model

data class OrderPayReq(val order_id: Int, val pay_method: String)
