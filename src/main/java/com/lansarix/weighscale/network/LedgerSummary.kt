/*
 * Holds nullable salary totals, a quantity total and a work-day count.
 */
package com.lansarix.weighscale.network

data class LedgerSummary(
    val total_base_salary: Double?,
    val total_hourly_wage: Double?,
    val total_piece_wage: Double?,
    val total_salary: Double?,
    val total_quantity: Double?,
    val work_days: Int?
)
