package uz.family.parentapp.remote

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.ensureSuccess
import uz.family.parentapp.network.model.SetDeviceCommandRequest
import uz.family.parentapp.util.toUzbekMessage

/**
 * Holds the remote control state for the device passed to load and sendCommand.
 */
class RemoteControlViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RemoteControlUiState())
    val uiState: StateFlow<RemoteControlUiState> = _uiState.asStateFlow()

    fun load(deviceId: String) {
        viewModelScope.launch {
            // Only errorMessage is cleared; status and foregroundApp stay, so the screen keeps its
            // content during a refresh.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // The calls run in order. If this one fails, the foreground app is not requested,
                // and the catch keeps the previous status and foregroundApp.
                val status = api.getCommandStatus(deviceId)
                val response = api.getForegroundApp(deviceId)
                // 404 means the child has not reported a foreground app yet.
                val foreground = if (response.code() == 404) null else {
                    response.ensureSuccess()
                    response.body()
                }
                // The new status and app replace the old ones together, and errorMessage stays
                // null.
                _uiState.update { it.copy(isLoading = false, status = status, foregroundApp = foreground) }
            } catch (e: Exception) {
                // A failure keeps the last good status, so only the first failed load turns into a
                // full-screen error.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }
        }
    }

    /** Sends one command ("CAMERA", "SOUND" or "SCREEN_CAPTURE") and reloads the status. */
    fun sendCommand(deviceId: String, type: String) {
        viewModelScope.launch {
            // This flag disables the screen's command buttons until the send ends.
            _uiState.update { it.copy(isSending = true) }
            try {
                api.setDeviceCommand(deviceId, SetDeviceCommandRequest(type)).ensureSuccess()
                _uiState.update { it.copy(isSending = false, snackMessage = "Buyruq yuborildi") }
                // load starts its own coroutine. isSending is already false here, so the buttons
                // come back before the reload finishes.
                load(deviceId)
            } catch (e: Exception) {
                // A failed send is reported as a snack, not as errorMessage, so the loaded content
                // stays.
                _uiState.update { it.copy(isSending = false, snackMessage = e.toUzbekMessage()) }
            }
        }
    }

    /**
     * Clears the message once it has been shown, so the same snack is not shown again on
     * recomposition.
     */
    fun consumeSnack() = _uiState.update { it.copy(snackMessage = null) }
}
