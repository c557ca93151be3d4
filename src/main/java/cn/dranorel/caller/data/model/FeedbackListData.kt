/*
 * Carries one page of feedback items with a total count; page defaults to 1 and total to 0.
 */
package cn.dranorel.caller.data.model

data class FeedbackListData(
    val total: Int = 0,
    val page: Int = 1,
    val list: List<FeedbackItem> = emptyList()
)
