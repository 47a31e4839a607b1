/*
 * Pairs an integer unit id with its unit name.
 */
package com.lansarix.weighscale.network

data class UnitItem(
    val unitid: Int,
    val unitname: String
)
