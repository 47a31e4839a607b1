/*
 * Holds a session token and user details; only orgid can be reassigned.
 */
package com.lansarix.weighscale.network

data class LoginData(
    val token: String,
    val userId: String,
    val userName: String,
    val phone: String,
    var orgid: Int
)
