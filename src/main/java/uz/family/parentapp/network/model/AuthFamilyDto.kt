package uz.family.parentapp.network.model

/**
 * The signed-in parent's family; name defaults to null when absent.
 */
data class AuthFamilyDto(
    val id: String,
    val name: String? = null,
)
