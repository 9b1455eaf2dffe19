package com.zenritia.eva.net

/**
 * The covariant T lets Err, typed by Nothing, stand for any result type.
 */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * The code field defaults to 0 when no other value is given.
     */
    data class Err(val message: String, val code: Int = 0) : ApiResult<Nothing>()
}
