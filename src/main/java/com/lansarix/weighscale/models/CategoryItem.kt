/*
 * Pairs a category id with its display name.
 */
package com.lansarix.weighscale.models

data class CategoryItem(
    val cateid: Int,
    val catename: String
)
