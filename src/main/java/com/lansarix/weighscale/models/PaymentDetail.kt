/*
 * Same fields as MeasurementRecord, used for one payment detail line.
 */
package com.lansarix.weighscale.models

data class PaymentDetail(
    val no: Int,
    val productName: String,
    val weight: String,
    val salary: String,
    val checkin: String
)
