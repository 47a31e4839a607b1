/*
 * Holds the settlement totals for one work_date: quantity, amount and day_count.
 */
package com.lansarix.weighscale.network

data class SettlementDaily(
    val work_date: String,
    val day_quantity: Double,
    val day_amount: Double,
    val day_count: Int
)
