package com.lansarix.weighscale.network

/**
 * API 基础响应结构
 */
data class BaseResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)
