/*
 * One page of OrderListItem entries; by default page is 1, pagesize is 10 and the list is empty.
 */
package cn.dranorel.caller.data.model

data class OrderListData(
    val total: Int = 0,
    val page: Int = 1,
    val pagesize: Int = 10,
    val list: List<OrderListItem> = emptyList()
)
