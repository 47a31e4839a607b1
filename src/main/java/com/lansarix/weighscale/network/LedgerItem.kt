/*
 * Holds one ledger row with its product, quantity, unit price, amount and optional wage totals.
 */
package com.lansarix.weighscale.network

/**
 * amount is stored as given and is not computed from quantity and unit_price here.
 */
data class LedgerItem(
    val no: Int,
    val detail_id: Int,
    val work_date: String,
    val product_name: String,
    val quantity: Double,
    val unit_price: Double,
    val amount: Double,
    val order_no: String?,
    val created_at: String,
    val base_salary: Double?,
    val hourly_wage: Double?,
    val piece_wage_total: Double?,
    val daily_total: Double?,
)
