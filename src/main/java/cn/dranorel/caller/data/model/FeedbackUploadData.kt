/*
 * Holds only an attach_id, which defaults to 0 when no value is supplied.
 */
package cn.dranorel.caller.data.model

data class FeedbackUploadData(
    val attach_id: Int = 0
)
