/*
 * Holds only the new password, as its single field.
 */
package cn.dranorel.caller.data.model

data class ChangePwdRequest(
    val new_password: String
)
