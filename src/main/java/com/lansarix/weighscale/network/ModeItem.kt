/*
 * Pairs a numeric mode identifier with its display name.
 */
package com.lansarix.weighscale.network

data class ModeItem(
    val modeid: Int,
    val modename: String
)
