/*
 * Handles OkHttp's 401 challenges by attaching a fresh access token and retrying once. It reuses a
 * token another call already stored, or otherwise posts the refresh token to the refresh endpoint
 * and saves the reply. The lock lets concurrent failures share one refresh. On a repeat failure, a
 * missing refresh token or a failed refresh, it clears the store, raises a session-expired event
 * and returns null, so the caller receives the 401.
 */
package uz.family.parentapp.network

import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import org.json.JSONObject
import uz.family.parentapp.BuildConfig
import uz.family.parentapp.data.SecureTokenStore

class TokenAuthenticator(
    private val tokenStore: SecureTokenStore,
) : Authenticator {

    companion object {
        const val CLIENT_VERSION = "2"
    }

    /**
     * Has no authenticator, so a 401 from the refresh call cannot re-enter this class.
     */
    private val refreshClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Auth endpoints are never retried; their failures go straight back to the caller.
        if (response.request.url.encodedPath.contains("/auth/")) return null
        // A first 401 has no prior response (count 1); the retried request's 401 counts 2 and ends
        // the session.
        if (responseCount(response) >= 2) return giveUp()

        // This is null when the request carried no Authorization header.
        val requestAccessToken = response.request.header("Authorization")?.removePrefix("Bearer ")

        // Threads that wait here find the new token at the check below instead of refreshing
        // again.
        synchronized(this) {
            // The stored token differs from the one sent: it was already refreshed, so just retry with it.
            val currentAccessToken = tokenStore.accessToken
            if (currentAccessToken != null && currentAccessToken != requestAccessToken) {
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $currentAccessToken")
                    .build()
            }

            val refreshToken = tokenStore.refreshToken ?: return giveUp()
            val newAccess = refresh(refreshToken) ?: return giveUp()

            return response.request.newBuilder()
                .header("Authorization", "Bearer $newAccess")
                .build()
        }
    }

    /**
     * Returns the new access token, or null on any failure, including network or JSON errors.
     */
    private fun refresh(refreshToken: String): String? {
        return try {
            val body = JSONObject()
                .put("refreshToken", refreshToken)
                .toString()
                .toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("${BuildConfig.BASE_URL.trimEnd('/')}/auth/refresh")
                .header("X-Client-Version", CLIENT_VERSION)
                .post(body)
                .build()

            refreshClient.newCall(request).execute().use { authResponse ->
                if (!authResponse.isSuccessful) return null
                val root = JSONObject(authResponse.body?.string().orEmpty())
                // A missing or blank access token counts as a failed refresh.
                val newAccess = root.optString("accessToken").takeIf { it.isNotBlank() } ?: return null
                val newRefresh = root.optString("refreshToken").takeIf { it.isNotBlank() }
                val expiresAt = root.optString("accessTokenExpiresAt")
                // A missing or unparsable expiry is stored as 0.
                val expiresMs = runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrDefault(0L)
                tokenStore.updateTokens(newAccess, newRefresh, expiresMs)
                newAccess
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returning null makes OkHttp hand the 401 response to the caller.
     */
    private fun giveUp(): Request? {
        tokenStore.clear()
        SessionEvents.notifyExpired()
        return null
    }

    private fun responseCount(response: Response): Int {
        var value = 1
        var current: Response? = response.priorResponse
        while (current != null) {
            value++
            current = current.priorResponse
        }
        return value
    }
}
