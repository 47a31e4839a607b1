package com.lansarix.weighscale.network

/** 概览返回的数据结构 */
data class DailyReportOverview(
    val total_quantity: Double,
    val total_amount: Double,
    val first_time: String?,
    val last_time: String?,
    val total_count: Int,
    val people_count: Int,
    val unpaid_people: Int,
    val paid_people: Int,
    val report_date: String
)
