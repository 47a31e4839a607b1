/*
 * Wraps a single integer feedbackid, with no other fields.
 */
package com.lansarix.weighscale.network

data class SubmitFeedbackData(val feedbackid: Int)
