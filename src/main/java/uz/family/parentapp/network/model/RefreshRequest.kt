/*
 * Wraps one required refreshToken string in an immutable data class.
 */
package uz.family.parentapp.network.model

data class RefreshRequest(val refreshToken: String)
