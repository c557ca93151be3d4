/*
 * Groups a feedback record, kept as an untyped nullable map, with its attachments and replies,
 * both of which default to empty lists.
 */
package cn.dranorel.caller.data.model

data class FeedbackDetailData(
    val feedback: Map<String, Any?>? = null,
    val attaches: List<FeedbackAttach> = emptyList(),
    val replies: List<FeedbackReply> = emptyList()
)
