/*
 * Drives sign-in and sign-up for a screen. Each public call validates input locally, then launches
 * a request in viewModelScope and exposes progress, errors and the authenticated flag through one
 * StateFlow. A successful response is saved to the token store by persistSession before the state
 * turns authenticated. mapError turns failures into user-facing text, which stays in state until
 * consumeError clears it or the next request starts.
 */
package uz.family.parentapp.auth

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.HttpException
import uz.family.parentapp.data.SecureTokenStore
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.model.AuthResponse
import uz.family.parentapp.network.model.LoginRequest
import uz.family.parentapp.network.model.RegisterRequest
import uz.family.parentapp.util.JwtUtils
import uz.family.parentapp.util.toUzbekMessage

class AuthViewModel(
    private val api: ApiService,
    private val tokenStore: SecureTokenStore
) : ViewModel() {

    /**
     * Starts authenticated when the token store already reports a session at construction, so a
     * stored login skips the form.
     */
    private val _uiState = MutableStateFlow(
        AuthUiState(isAuthenticated = tokenStore.isLoggedIn)
    )
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun login(email: String, password: String) {
        // The same normalized email is validated, sent, and used as the stored fallback.
        val normalizedEmail = email.trim().lowercase()
        val validationError = when {
            normalizedEmail.isBlank() || password.isBlank() -> "Email va parolni kiriting"
            !Patterns.EMAIL_ADDRESS.matcher(normalizedEmail).matches() -> "Email noto'g'ri kiritilgan"
            else -> null
        }

        // A validation failure sets only the message; isLoading is untouched and no request is
        // made.
        if (validationError != null) {
            _uiState.update { it.copy(errorMessage = validationError) }
            return
        }

        viewModelScope.launch {
            // Clears any earlier message so a stale error isn't shown during the new attempt.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                val response = api.login(LoginRequest(email = normalizedEmail, password = password))
                // The session is stored before isAuthenticated turns true, so observers reacting
                // to that flag find the token already saved.
                persistSession(response, fallbackEmail = normalizedEmail)
                _uiState.update { it.copy(isLoading = false, isAuthenticated = true) }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = mapError(error))
                }
            }
        }
    }

    fun register(name: String, email: String, password: String) {
        val normalizedEmail = email.trim().lowercase()
        val validationError = when {
            name.isBlank() || normalizedEmail.isBlank() || password.isBlank() -> "Barcha maydonlarni to'ldiring"
            // Name length is measured after trimming, but password length is measured raw.
            // Passwords of 8 to 72 characters inclusive pass, so 7 or 73 characters fail.
            name.trim().length > 100 -> "Ism juda uzun"
            !Patterns.EMAIL_ADDRESS.matcher(normalizedEmail).matches() -> "Email noto'g'ri kiritilgan"
            password.length < 8 -> "Parol kamida 8 ta belgidan iborat bo'lishi kerak"
            password.length > 72 -> "Parol 72 ta belgidan oshmasligi kerak"
            else -> null
        }

        if (validationError != null) {
            _uiState.update { it.copy(errorMessage = validationError) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                val response = api.register(
                    RegisterRequest(name = name.trim(), email = normalizedEmail, password = password)
                )
                persistSession(response, fallbackEmail = normalizedEmail, fallbackName = name.trim())
                _uiState.update { it.copy(isLoading = false, isAuthenticated = true) }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = mapError(error))
                }
            }
        }
    }

    /**
     * Lets the screen drop the message once it is shown, leaving the loading and authentication
     * flags as they are.
     */
    fun consumeError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    private fun persistSession(
        response: AuthResponse,
        fallbackEmail: String? = null,
        fallbackName: String? = null
    ) {
        // Claims decoded from the access token back up missing response fields: familyId and sub
        // stand in for the family and user ids. Name and email fall back to the submitted values.
        val claims: Map<String, Any?>? = JwtUtils.decodeClaims(response.accessToken)
        // A missing or unparsable expiry is stored as 0L, while "1970-01-01T00:00:01Z" would be
        // stored as 1000.
        tokenStore.saveSession(
            accessToken = response.accessToken,
            familyId = response.family?.id ?: claims?.get("familyId") as? String,
            userId = response.user?.id ?: claims?.get("sub") as? String,
            userName = response.user?.name ?: fallbackName,
            email = response.user?.email ?: fallbackEmail,
            refreshToken = response.refreshToken,
            accessTokenExpiresAtMillis = response.accessTokenExpiresAt
                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L) }
                ?: 0L
        )
    }

    /**
     * Only HTTP 401 and 409 get fixed messages; every other failure, including non-HTTP ones, goes
     * through toUzbekMessage.
     */
    private fun mapError(error: Exception): String = when {
        error is HttpException && error.code() == 401 -> "Email yoki parol noto'g'ri"
        error is HttpException && error.code() == 409 -> "Bu email allaqachon ro'yxatdan o'tgan"
        else -> error.toUzbekMessage()
    }

}
