/*
 * Groups an optional employee, summary and item list into one response.
 */
package com.lansarix.weighscale.network

data class LedgerResponse(
    val employee: LedgerEmployee?,
    val summary: LedgerSummary?,
    val list: List<LedgerItem>?
)
