/*
 * Holds bedtime UI state: loading and saving flags, the editable schedule as time text and a day
 * bitmask, plus pending messages.
 */
package uz.family.parentapp.bedtime

data class BedtimeUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val enabled: Boolean = false,
    val startText: String = "22:00",
    val endText: String = "07:00",
    val daysOfWeekMask: Int = 127,
    val errorMessage: String? = null,
    val saveSuccessMessage: String? = null,
    val  loadFailed: Boolean = false
)
