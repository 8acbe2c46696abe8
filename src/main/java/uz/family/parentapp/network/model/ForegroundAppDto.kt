/*
 * Describes an app by package name and label, with an update time; every field may be null.
 */
package uz.family.parentapp.network.model

data class ForegroundAppDto(
    val packageName: String?,
    val label: String?,
    val updatedAt: String?
)
