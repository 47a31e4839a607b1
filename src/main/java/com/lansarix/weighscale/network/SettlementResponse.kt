/*
 * Bundles employee, summary, daily list and detail map, and any of the four may be null.
 */
package com.lansarix.weighscale.network

data class SettlementResponse(
    val employee: SettlementEmployee?,
    val summary: SettlementSummary?,
    val daily_list: List<SettlementDaily>?,
    val detail_map: Map<String, List<SettlementDetail>>?
)
