package com.lansarix.weighscale.network

/** 分类明细数据 */
data class DailyReportCategory(
    val category_list: List<ReportCategoryItem>?,
    val product_map: Map<String, List<ReportProductItem>>?,
    val report_date: String
)
