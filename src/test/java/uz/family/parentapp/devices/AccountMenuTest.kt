/*
 * Checks the profile menu on the device list: changing the password and signing out, both through
 * the screen and through DeviceListViewModel directly. Password rules are checked before any
 * request. A wrong current password leaves the session as it is, and sign-out clears the stored
 * session even when the server cannot be reached.
 */
package uz.family.parentapp.devices

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.network.ApiClient

class AccountMenuTest : AppTest() {
    private val newPassword = "yangi-parol-2"
    private fun openMenu(item: String) {
        launch()
        waitForText("Salom, Ali")
        rule.onNodeWithContentDescription("Profil").performClick()
        click(item)
    }

    @Test fun changePasswordFromMenu() {
        val s = signIn()
        openMenu("Parolni o'zgartirish")
        rule.onNodeWithText("Joriy parol").performTextInput(PASSWORD)
        rule.onNodeWithText("Yangi parol").performTextInput(newPassword)
        click("Saqlash")
        waitForText("Parol o'zgartirildi", substring = true)
        rule.onNodeWithText("Joriy parol").assertDoesNotExist()
        // A successful change stores a new access token and a refresh token the backend still
        // accepts. Afterwards only the new password logs in.
        assertNotEquals(s.accessToken, store.accessToken)
        assertTrue(backend.isRefreshTokenValid(store.refreshToken!!))
        assertNotNull(backend.login(EMAIL, newPassword))
        assertNull(backend.login(EMAIL, PASSWORD))
    }

    @Test fun changePasswordRulesAndWrongCurrentPassword() {
        val s = signIn()
        val vm = DeviceListViewModel(ApiClient.create(store), store)
        var done = false
        val range = "Yangi parol 8-72 belgidan iborat bo'lishi kerak"
        // Each row is current password, new password and message. A current password of one space
        // counts as missing, and new passwords of 7 and 73 characters fall outside 8 to 72.
        listOf(
            listOf(" ", newPassword, "Ikkala parolni kiriting"), listOf(PASSWORD, "", "Ikkala parolni kiriting"),
            listOf(PASSWORD, "1234567", range), listOf(PASSWORD, "p".repeat(73), range),
        ).forEach { (cur, new, msg) -> vm.changePassword(cur, new) { done = true }; assertEquals(msg, vm.uiState.value.snackMessage) }
        assertTrue(backend.requests.isEmpty())
        vm.consumeSnack()
        // 72 characters is within the range, so this attempt reaches the server.
        vm.changePassword("noto'g'ri-parol", "p".repeat(72)) { done = true }
        await { vm.uiState.value.snackMessage != null }
        // A wrong current password is not a session expiry: the session stays.
        assertEquals("Joriy parol noto'g'ri", vm.uiState.value.snackMessage)
        assertFalse(done)
        assertEquals(s.accessToken, store.accessToken)
        assertNotNull(backend.login(EMAIL, PASSWORD))
    }

    @Test fun logoutFromMenu() {
        val s = signIn()
        openMenu("Chiqish")
        // Confirms by clicking the node that reads "Chiqish" and has a click action.
        rule.onNode(hasText("Chiqish") and hasClickAction()).performClick()
        waitForText("Kirish")
        assertFalse(backend.isRefreshTokenValid(s.refreshToken!!))
        assertNull(store.accessToken)
        // Back from the login screen finishes the activity, so no earlier screen remains behind
        // it.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test fun logoutWithServerUnreachableStillLogsOutLocally() {
        signIn()
        val vm = DeviceListViewModel(ApiClient.create(store), store)
        // With the backend stopped, the logout request cannot reach the server, yet the stored
        // refresh token is still cleared.
        backend.stop()
        vm.logout()
        await { vm.uiState.value.loggedOut }
        assertNull(store.refreshToken)
    }
}
