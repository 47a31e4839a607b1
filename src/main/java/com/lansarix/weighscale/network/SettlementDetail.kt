/*
 * Holds a single dated settlement entry for one product, with its pricing, order reference and
 * timestamps.
 */
package com.lansarix.weighscale.network

data class SettlementDetail(
    val id: Int,
    val work_date: String,
    val product_name: String?,
    val quantity: Double,
    val unit_price: Double,
    val amount: Double,
    val order_no: String?,
    val created_at: String,
    val time_period: String?
)
