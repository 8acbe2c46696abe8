package uz.family.parentapp.network.model

/**
 * Only the times are required; enabled and the all-days mask default.
 */
data class BedtimeScheduleRequest(
    val enabled: Boolean = true,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    // 127 sets the low seven bits, one per day of the week
    val daysOfWeekMask: Int = 127,
)
