/*
 * Holds quantity and amount totals as doubles, plus count and work-day integers.
 */
package com.lansarix.weighscale.network

data class SettlementSummary(
    val total_quantity: Double,
    val total_amount: Double,
    val total_count: Int,
    val work_days: Int
)
