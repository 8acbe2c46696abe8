package uz.family.parentapp.network

import retrofit2.HttpException
import retrofit2.Response

/**
 * Throws [HttpException] for a non-2xx response, for calls whose body is not read.
 */
fun Response<*>.ensureSuccess() {
    // An HttpException carries the response and its code, so these calls fail in the same way as
    // calls that return their body directly.
    if (!isSuccessful) throw HttpException(this)
}
