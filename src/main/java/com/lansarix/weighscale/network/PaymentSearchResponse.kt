/*
 * Pairs a stat_type tag with an untyped list that may be null.
 */
package com.lansarix.weighscale.network

data class PaymentSearchResponse(
    val stat_type: String,
    val list: List<Any>?
)
