/*
 * Wraps a single required boolean field named hasPassword.
 */
package com.lansarix.weighscale.network

data class HasPasswordData(
    val hasPassword: Boolean,
)
