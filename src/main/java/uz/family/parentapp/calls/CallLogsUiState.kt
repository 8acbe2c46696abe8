package uz.family.parentapp.calls

import uz.family.parentapp.network.model.CallContactSummaryDto
import uz.family.parentapp.network.model.CallLogEntryDto

/**
 * isLoading starts true, so the first frame shows the spinner rather than the empty state.
 */
data class CallLogsUiState(
    val isLoading: Boolean = true,
    val calls: List<CallLogEntryDto> = emptyList(),
    val contacts: List<CallContactSummaryDto> = emptyList(),
    val errorMessage: String? = null,
)
