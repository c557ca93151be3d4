/*
 * Holds one page of ClientItem entries with a total count; the defaults describe an empty first
 * page of twenty.
 */
package cn.dranorel.caller.data.model

data class ClientListData(
    val total: Int = 0,
    val page: Int = 1,
    val page_size: Int = 20,
    val list: List<ClientItem> = emptyList()
)
