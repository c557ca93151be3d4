/*
 * Holds only a feedback_id, which defaults to 0 when no value is supplied.
 */
package cn.dranorel.caller.data.model

data class FeedbackSubmitData(
    val feedback_id: Int = 0
)
