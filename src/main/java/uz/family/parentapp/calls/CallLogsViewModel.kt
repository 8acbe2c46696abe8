/*
 * Loads a device's call logs and contact summaries and publishes them as one CallLogsUiState flow,
 * turning any failure into a message through toUzbekMessage.
 */
package uz.family.parentapp.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.util.toUzbekMessage

class CallLogsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CallLogsUiState())
    val uiState: StateFlow<CallLogsUiState> = _uiState.asStateFlow()

    /**
     * Each call starts a new coroutine and does not cancel earlier ones, so overlapping loads each
     * write their result as they finish.
     */
    fun load(deviceId: String) {
        viewModelScope.launch {
            // The old error is cleared, but the old lists are kept so the screen can go on showing
            // them.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // The two requests run one after the other. If the first fails, the second is not
                // made and neither list changes.
                val calls = api.getCallLogs(deviceId)
                val contacts = api.getCallContacts(deviceId)
                _uiState.update { it.copy(isLoading = false, calls = calls, contacts = contacts) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }
        }
    }
}
