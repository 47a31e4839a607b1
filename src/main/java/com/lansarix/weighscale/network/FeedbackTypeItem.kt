/*
 * Holds one feedback type as a numeric id paired with its name.
 */
package com.lansarix.weighscale.network

data class FeedbackTypeItem(
    val typeid: Int,
    val typename: String,
)
