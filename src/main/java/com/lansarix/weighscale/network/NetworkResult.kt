/*
 * Represents a call's outcome as data, an error message, or loading.
 */
package com.lansarix.weighscale.network

sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    /**
     * Because T is covariant and Error uses Nothing, one Error value fits any NetworkResult type.
     */
    data class Error(val message: String) : NetworkResult<Nothing>()
    object Loading : NetworkResult<Nothing>()
}
