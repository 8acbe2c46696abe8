/*
 * Covers sign-in and registration, both from the login screen and by calling AuthViewModel
 * directly. Input rules are checked before any request, so backend.requests stays empty for every
 * rejected form. Server refusals map to fixed messages: 401 on login and 409 on register. One test
 * swaps the API for a reflective proxy to show the session is filled from claims inside the access
 * token when the response is built from the token alone.
 */
package uz.family.parentapp.auth

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.network.ApiClient
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.model.AuthResponse
import uz.family.parentapp.network.model.LoginRequest

class AuthTest : AppTest() {
    /**
     * Replaces rather than appends, so a field can be retyped within one test.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    @Test fun signInOpensDeviceListAndStoresSession() {
        val s = backend.createAccount(EMAIL, PASSWORD, "Ali Valiyev")
        launch()
        type("Email", EMAIL); type("Parol", PASSWORD); click("Kirish")
        waitForText("Salom, Ali")
        assertEquals(listOf(s.family!!.id, s.user!!.id, "Ali Valiyev"), listOf(store.familyId, store.userId, store.userName))
    }

    @Test fun registerOpensDeviceList() {
        launch()
        click("Hisobingiz yo'qmi? Ro'yxatdan o'ting")
        type("Ism", "Zarina Karimova"); type("Email", "ona@oila.uz"); type("Parol", PASSWORD)
        click("Ro'yxatdan o'tish")
        waitForText("Salom, Zarina")
        assertNotNull(backend.login("ona@oila.uz", PASSWORD))
    }

    @Test fun loginValidatesBeforeAskingAndMaps401() {
        backend.createAccount(EMAIL, PASSWORD)
        launch()
        click("Kirish")
        waitForText("Email va parolni kiriting")
        // An address without "@" is refused locally as malformed, before any request is sent.
        type("Email", "ota.oila.uz"); type("Parol", "noto'g'ri-parol"); click("Kirish")
        waitForText("Email noto'g'ri kiritilgan")
        assertTrue(backend.requests.isEmpty())
        // Only the email changes and the wrong password stays, so the backend's 401 becomes "Email
        // yoki parol noto'g'ri".
        type("Email", EMAIL); click("Kirish")
        waitForText("Email yoki parol noto'g'ri")
        assertFalse(store.isLoggedIn)
    }

    @Test fun registerValidatesBeforeAskingAndMaps409() {
        backend.createAccount(EMAIL, PASSWORD)
        val vm = AuthViewModel(ApiClient.create(store), store)
        // Each row breaks one rule: a name blank after trimming, a 101 character name, an email
        // the check rejects, and passwords of 7 and 73 characters. So names must be 1 to 100
        // characters and passwords 8 to 72.
        mapOf(
            listOf(" ", EMAIL, PASSWORD) to "Barcha maydonlarni to'ldiring",
            listOf("a".repeat(101), EMAIL, PASSWORD) to "Ism juda uzun",
            listOf("Ali", "ota@oila", PASSWORD) to "Email noto'g'ri kiritilgan",
            listOf("Ali", EMAIL, "1234567") to "Parol kamida 8 ta belgidan iborat bo'lishi kerak",
            listOf("Ali", EMAIL, "p".repeat(73)) to "Parol 72 ta belgidan oshmasligi kerak",
        ).forEach { (f, msg) -> vm.register(f[0], f[1], f[2]); assertEquals(msg, vm.uiState.value.errorMessage) }
        assertTrue(backend.requests.isEmpty())
        vm.consumeError()
        // Trimmed name of 100 and a password of 72 pass, so the taken email reaches the server.
        vm.register(" ${"a".repeat(100)} ", EMAIL, "p".repeat(72))
        await { vm.uiState.value.errorMessage != null }
        assertEquals("Bu email allaqachon ro'yxatdan o'tgan", vm.uiState.value.errorMessage)
    }

    @Test fun sessionFallsBackToTokenClaims() {
        var sent: LoginRequest? = null
        val payload = Base64.getUrlEncoder().encodeToString("""{"sub":"u1","familyId":"f1"}""".toByteArray())
        val api = Proxy.newProxyInstance(
            ApiService::class.java.classLoader, arrayOf(ApiService::class.java),
            InvocationHandler { _, _, args -> sent = args[0] as LoginRequest; AuthResponse("h.$payload.s") },
        ) as ApiService
        val vm = AuthViewModel(api, store)
        vm.login(" Ota@Oila.UZ ", "x")
        await { vm.uiState.value.isAuthenticated }
        assertEquals(EMAIL, sent!!.email)
        // The family and user ids come from the familyId and sub claims, and the email from the
        // address that was sent.
        assertEquals(listOf("f1", "u1", EMAIL), listOf(store.familyId, store.userId, store.email))
    }
}
