/*
 * Pairs a required token with its required expiry time, kept as a string.
 */
package uz.family.parentapp.network.model

data class EnrollmentTokenResponse(
    val token: String,
    val expiresAt: String,
)
