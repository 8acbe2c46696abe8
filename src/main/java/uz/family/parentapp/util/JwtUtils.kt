package uz.family.parentapp.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Base64

object JwtUtils {
    /** The claims of a JWT's payload (not verified), or null when the token can't be read. */
    fun decodeClaims(token: String): Map<String, Any?>? = runCatching {
        // A token with no dot throws here, and runCatching turns that into null; the signature is
        // never checked.
        val payload = token.split('.')[1]
        val json = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        Gson().fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type)
    }.getOrNull()
}
