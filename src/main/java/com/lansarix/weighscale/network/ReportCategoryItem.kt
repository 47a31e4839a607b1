/*
 * Holds one per-category report row with item count, total quantity and amount.
 */
package com.lansarix.weighscale.network

data class ReportCategoryItem(
    val cateid: Int,
    val catename: String?,     // 类别名称
    val item_count: Int,       // 商品件数
    val total_quantity: Double,// 总数量
    val total_amount: Double   // 总金额
)
