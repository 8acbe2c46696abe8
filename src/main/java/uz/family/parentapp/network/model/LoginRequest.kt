package uz.family.parentapp.network.model

/**
 * Sign-in body; the email is sent already trimmed and lower-cased by the caller.
 */
data class LoginRequest(
    val email: String,
    val password: String,
)
