/*
 * Holds one page of TaskNumberItem entries, with the total count and paging values.
 */
package cn.dranorel.caller.data.model

data class NumberListData(
    val total: Int,
    val page: Int,
    val page_size: Int,
    val list: List<TaskNumberItem>
)
