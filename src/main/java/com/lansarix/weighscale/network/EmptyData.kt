/*
 * Carries an optional time string, which is null when it is omitted.
 */
package com.lansarix.weighscale.network

data class EmptyData(
    val time: String? = null,
)
