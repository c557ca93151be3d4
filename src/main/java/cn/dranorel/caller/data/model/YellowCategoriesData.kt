/*
 * Wraps a list of YellowCategory entries, defaulting to an empty list.
 */
package cn.dranorel.caller.data.model

data class YellowCategoriesData(
    val list: List<YellowCategory> = emptyList()
)
