/*
 * Carries the current and the new password for a password change.
 */
package uz.family.parentapp.network.model

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
