/*
 * Reports whether an update exists and is forced; latest_version may be null.
 */
package cn.dranorel.caller.data.model

data class VersionData(
    val has_update: Boolean,
    val force_update: Boolean,
    val latest_version: VersionInfo?
)
