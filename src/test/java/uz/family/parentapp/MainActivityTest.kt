/*
 * Drives the app from launch through its choice of start screen. With no stored session the login
 * screen shows, and a stored one opens the device list. An expired access token is refreshed
 * before the list loads.
 */
package uz.family.parentapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun startsOnLogin() {
        launch()
        waitForText("Kirish")
        rule.onNodeWithText("Farzand Boshqaruvi").assertExists()
    }

    @Test fun signedInUserRelaunchingLandsOnDeviceList() {
        backend.createAccount(EMAIL, PASSWORD, "Ali Valiyev")
        launch()
        rule.onNodeWithText("Email").performTextInput(EMAIL)
        rule.onNodeWithText("Parol").performTextInput(PASSWORD)
        click("Kirish")
        waitForText("Salom, Ali")
        // The second launch lands on the device list only because the sign-in stored the session.
        scenario!!.close()

        launch()
        waitForText("Hozircha qurilma yo'q")
        rule.onNodeWithText("Salom, Ali").assertExists()
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndTheRequestRetried() {
        val session = signIn()
        backend.expireAccessTokens()
        launch()
        waitForText("Hozircha qurilma yo'q")
        // Exactly one refresh call means the expired token was renewed once, and the old refresh
        // token is no longer accepted by the backend afterwards.
        assertEquals(1, backend.requests.count { it.path == "/auth/refresh" })
        assertNotEquals(session.accessToken, store.accessToken)
        assertFalse(backend.isRefreshTokenValid(session.refreshToken!!))
    }

    @Test fun refusedRefreshClearsTheSessionAndReturnsToLogin() {
        signIn()
        backend.expireAccessTokens()
        backend.revokeRefreshTokens()
        launch()
        waitForText("Kirish")
        assertFalse(store.isLoggedIn)
    }
}
