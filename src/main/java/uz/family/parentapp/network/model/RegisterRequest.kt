package uz.family.parentapp.network.model

/**
 * Sign-up body; the server creates the parent's account and a new family from it.
 */
data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String,
)
