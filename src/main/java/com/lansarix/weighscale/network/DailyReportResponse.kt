package com.lansarix.weighscale.network

/**
 * data stays untyped, so each caller checks report_type before any conversion.
 */
data class DailyReportResponse(
    val report_type: String,
    val data: Any?   // 根据 report_type 可以转成 DailyReportOverview 或 DailyReportCategory
)
