/*
 * Maps exceptions to short Uzbek messages for the user. Timeouts are checked before other
 * IOExceptions because SocketTimeoutException is a subclass of IOException. HTTP errors map by
 * status code, and anything else gets a generic message.
 */
package uz.family.parentapp.util

import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/** IOException family: no connection, unknown host, timeout and the like. */
fun Throwable.isNetworkError(): Boolean = this is IOException

/** A short Uzbek message for the user. */
fun Throwable.toUzbekMessage(): String = when (this) {
    is SocketTimeoutException -> "Server javob bermadi, qayta urinib ko'ring"
    is IOException -> "Internet aloqasi yo'q"
    is HttpException -> when (code()) {
        // The listed codes each get their own text, and other 5xx codes share one server message.
        // Any other code is shown inside the text; for example, 418 gives Xatolik yuz berdi (418).
        400 -> "So'rov noto'g'ri"
        401 -> "Sessiya tugadi, qaytadan kiring"
        403 -> "Ruxsat yo'q"
        404 -> "Topilmadi"
        409 -> "Ma'lumot allaqachon mavjud"
        429 -> "So'rovlar juda ko'p, birozdan keyin urinib ko'ring"
        in 500..599 -> "Serverda xatolik, keyinroq urinib ko'ring"
        else -> "Xatolik yuz berdi (${code()})"
    }
    else -> "Kutilmagan xatolik yuz berdi"
}
