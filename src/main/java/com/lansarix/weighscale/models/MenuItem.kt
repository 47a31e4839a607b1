/*
 * Pairs a menu title with its icon resource id.
 */
package com.lansarix.weighscale.models

data class MenuItem(
    val title: String,
    val iconRes: Int
)
