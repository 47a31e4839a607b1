/*
 * Pairs a card number with its paid amount, both as strings.
 */
package com.lansarix.weighscale.models

data class PaymentRecord(
    val cardNo: String,
    val paidAmount: String
)
