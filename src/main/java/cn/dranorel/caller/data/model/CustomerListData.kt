package cn.dranorel.caller.data.model

/**
 * 客户列表分页数据
 */
data class CustomerListData(
    val total: Int = 0,
    val page: Int = 1,
    val page_size: Int = 20,
    val list: List<CustomerLeadItem> = emptyList()
)
