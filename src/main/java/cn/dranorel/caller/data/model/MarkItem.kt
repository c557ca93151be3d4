/*
 * Describes one platform's mark entry: its text, query state, cancel price, and whether it can be
 * cancelled or is locked.
 */
package cn.dranorel.caller.data.model

/**
 * Text fields accept null but default to empty, so code reading them must handle both null and
 * empty values.
 */
data class MarkItem(
    val platform_id: Int = 0,
    val code: String? = "",
    val platform_name: String? = "",
    val mark: String? = "",
    val has_mark: Boolean = false,
    val query_state: Int = 0,
    val cancel_price: Double = 0.0,
    val can_cancel: Boolean = false,
    val icon: String? = "",
    val mutex_group: String? = "",
    val locked: Boolean = false
)
