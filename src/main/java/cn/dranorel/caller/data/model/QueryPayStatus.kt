/*
 * Paid flag plus expire_time, defaulting to false and zero.
 */
package cn.dranorel.caller.data.model

data class QueryPayStatus(val paid: Boolean = false, val expire_time: Long = 0)
