/*
 * Only has_update must be passed to the constructor, and every other field defaults to false, zero
 * or null when left out.
 */
package com.lansarix.weighscale.network

data class VersionCheckResponse(
    val has_update: Boolean,
    val force_update: Boolean = false,
    val version_code: Int = 0,
    val version_name: String? = null,
    val download_url: String? = null,
    val file_size: Long = 0,
    val md5: String? = null,
    val update_title: String? = null,
    val update_content: String? = null
)
