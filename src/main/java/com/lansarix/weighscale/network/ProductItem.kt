/*
 * Holds one product record: its product, category and unit ids and names, price, modeid and mark.
 */
package com.lansarix.weighscale.network

data class ProductItem(
    val productid: Int,
    val productcode: String?,
    val productname: String,
    val cateid: Int,
    val catename: String?,
    val price: Double,
    val unitid: Int,
    val unitname: String?,
    val modeid: Int,
    val mark: String?
)
