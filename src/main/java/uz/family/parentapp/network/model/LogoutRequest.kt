/*
 * Wraps a refresh token string, which is allowed to be null.
 */
package uz.family.parentapp.network.model

data class LogoutRequest(val refreshToken: String?)
