/*
 * Holds one company phone number with its own audit state, listed in MyCompany.phones.
 */
package cn.dranorel.caller.data.model

/**
 * Both fields have defaults, so an instance can be built with no arguments.
 */
data class MyCompanyPhone(
    val phone: String? = "",
    val audit_state: Int = 0
)
