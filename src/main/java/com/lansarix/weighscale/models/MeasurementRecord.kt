/*
 * One measurement row, with weight, salary and check-in kept as text.
 */
package com.lansarix.weighscale.models

data class MeasurementRecord(
    val no: Int,
    val productName: String,
    val weight: String,
    val salary: String,
    val checkin: String
)
