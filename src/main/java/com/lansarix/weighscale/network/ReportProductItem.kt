/*
 * Holds one per-product report row, tied to its cateid, with count, quantity and amount totals.
 */
package com.lansarix.weighscale.network

data class ReportProductItem(
    val productid: Int,
    val productname: String?,
    val cateid: Int,
    val item_count: Int,       // 销售次数/件数
    val total_quantity: Double,// 总数量
    val total_amount: Double   // 总金额
)
