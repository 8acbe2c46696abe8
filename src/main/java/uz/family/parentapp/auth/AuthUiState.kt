/*
 * Immutable snapshot of the auth screen's loading, error and signed-in status.
 */
package uz.family.parentapp.auth

data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isAuthenticated: Boolean = false
)
