/*
 * Pairs an id with an app's package name and label, all three non-null.
 */
package uz.family.parentapp.network.model

data class InstalledAppDto(
    val id: String,
    val packageName: String,
    val label: String
)
