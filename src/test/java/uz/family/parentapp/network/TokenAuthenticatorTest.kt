/*
 * Calls TokenAuthenticator.authenticate directly with hand-built 401 responses. The tests check
 * when it gives up, when it ends the session and when it retries. No case may send a refresh
 * request to the backend. unauthorized builds the failed request from BASE_URL and a path, with an
 * optional bearer token, and a prior response to mark a repeat attempt.
 */
package uz.family.parentapp.network

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.BuildConfig

class TokenAuthenticatorTest : AppTest() {
    private fun unauthorized(path: String, token: String?, prior: Response? = null): Response {
        val request = Request.Builder().url(BuildConfig.BASE_URL + path)
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(401).message("")
            .priorResponse(prior).build()
    }

    @Test fun authCallsAreNeverRefreshed() {
        val session = signIn()
        // An auth path gets null and the session stays logged in.
        assertNull(TokenAuthenticator(store).authenticate(null, unauthorized("auth/login", session.accessToken)))
        assertTrue(store.isLoggedIn)
        assertTrue(backend.requests.isEmpty())
    }

    @Test fun aSecondRetryEndsTheSession() {
        val session = signIn()
        val first = unauthorized("devices", session.accessToken)
        // A 401 that already has a prior response counts as a repeat: null, and the store is
        // logged out.
        assertNull(TokenAuthenticator(store).authenticate(null, unauthorized("devices", session.accessToken, first)))
        assertFalse(store.isLoggedIn)
        assertTrue(backend.requests.isEmpty())
    }

    @Test fun aTokenAlreadyRefreshedByAnotherCallIsReusedWithoutRefreshing() {
        signIn()
        // The rejected token differs from the stored one, so the retry carries the stored token
        // without a refresh.
        val retried = TokenAuthenticator(store).authenticate(null, unauthorized("devices", "stale-token"))
        assertEquals("Bearer ${store.accessToken}", retried!!.header("Authorization"))
        assertTrue(backend.requests.isEmpty())
    }
}
