/*
 * Holds two integer ids plus four nullable fields, with times kept as strings.
 */
package com.lansarix.weighscale.network

data class VipServiceItem(
    val vipid: Int,
    val orgid: Int,
    val renew_time: String?,
    val service_start: String?,
    val service_end: String?,
    val device_id: String?
)
