/*
 * Holds one employee's identifiers, work-day count and salary totals, split into base, hourly and
 * piece wages.
 */
package com.lansarix.weighscale.network

data class PaymentEmployeeItem(
    val no: Int,
    val empid: Int,
    val empcode: String,
    val empname: String,
    val total_salary: Double,
    val work_days: Int,
    val total_base_salary: Double,
    val total_hourly_wage: Double,
    val total_piece_wage: Double
)
