/*
 * Holds one work date's salary totals by kind and its people count.
 */
package com.lansarix.weighscale.network

data class PaymentDateItem(
    val no: Int,
    val work_date: String,
    val total_salary: Double,
    val total_base_salary: Double,
    val total_hourly_wage: Double,
    val total_piece_wage: Double,
    val people_count: Int
)
