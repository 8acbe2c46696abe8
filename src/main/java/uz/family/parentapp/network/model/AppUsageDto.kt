/*
 * Holds the minutes one app package was used on one date.
 */
package uz.family.parentapp.network.model

data class AppUsageDto(
    val packageName: String,
    val date: String,
    val minutesUsed: Int,
)
