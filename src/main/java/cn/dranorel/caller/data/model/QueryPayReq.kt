/*
 * Pairs a phone number with a pay method, both required.
 */
package cn.dranorel.caller.data.model

data class QueryPayReq(val phone: String, val pay_method: String)
