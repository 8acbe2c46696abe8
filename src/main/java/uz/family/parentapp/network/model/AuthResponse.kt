/*
 * Holds an auth reply with the access token; the refresh token, expiry, user and family may be
 * missing.
 */
package uz.family.parentapp.network.model

data class AuthResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val accessTokenExpiresAt: String? = null,
    val user: AuthUserDto? = null,
    val family: AuthFamilyDto? = null,
)
