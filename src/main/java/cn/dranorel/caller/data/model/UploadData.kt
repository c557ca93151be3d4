/*
 * Carries an upload result; every field has a default, and file_name may be null.
 */
package cn.dranorel.caller.data.model

data class UploadData(
    val url: String = "",
    val msg_type: Int = 0,
    val file_name: String? = "",
    val file_size: Long = 0L
)
