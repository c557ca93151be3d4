/*
 * Describes one release; force_update here is an Int, unlike VersionData's Boolean.
 */
package cn.dranorel.caller.data.model

data class VersionInfo(
    val version_code: Int,
    val version_name: String,
    val download_url: String,
    val update_log: String,
    val force_update: Int
)
