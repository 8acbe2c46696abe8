/*
 * Holds a bedtime schedule: whether it is enabled, its start and end as minutes of the day, and a
 * days mask.
 */
package uz.family.parentapp.network.model

data class BedtimeScheduleDto(
    val id: String,
    val enabled: Boolean,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    val daysOfWeekMask: Int,
)
