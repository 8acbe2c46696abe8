/*
 * Holds the user returned in an auth reply: id, email and name.
 */
package uz.family.parentapp.network.model

data class AuthUserDto(
    val id: String,
    val email: String,
    val name: String,
)
