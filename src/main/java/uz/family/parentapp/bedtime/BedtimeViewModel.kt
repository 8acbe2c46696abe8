/*
 * Loads a device's bedtime schedule from ApiService into a StateFlow of BedtimeUiState, lets the
 * UI edit it field by field, then validates and saves it. Times stay as HH:MM text in state and
 * become minutes of day only when loading or sending. A successful save also fires a separate
 * policy sync command whose failure is ignored. The UI calls consumeMessages after showing a
 * message so it is not shown again.
 */
package uz.family.parentapp.bedtime

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.model.BedtimeScheduleRequest
import uz.family.parentapp.network.model.SetDeviceCommandRequest
import uz.family.parentapp.util.toUzbekMessage

class BedtimeViewModel(
    private val api: ApiService
) : ViewModel() {

    private val _uiState = MutableStateFlow(BedtimeUiState())
    val uiState: StateFlow<BedtimeUiState> = _uiState.asStateFlow()

    fun load(deviceId: String) {
        viewModelScope.launch {
            // loadFailed is cleared on each attempt, so a retry that succeeds lets save run again.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, loadFailed = false) }
            try {
                val response = api.getBedtimeSchedule(deviceId)

                // A non-2xx response becomes an HttpException, so it takes the same catch path and
                // sets loadFailed.
                if (!response.isSuccessful) {
                    throw HttpException(response)
                }

                val dto = response.body()
                if (dto != null) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            enabled = dto.enabled,
                            startText = minutesToText(dto.startMinuteOfDay),
                            endText = minutesToText(dto.endMinuteOfDay),
                            daysOfWeekMask = dto.daysOfWeekMask
                        )
                    }
                } else {
                    // A null body ends loading but keeps the current fields, which are the
                    // defaults on a first load.
                    _uiState.update { it.copy(isLoading = false) }
                }
            } catch (error: Exception) {
                // Setting loadFailed makes save refuse to run until a later load succeeds.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.toUzbekMessage(),
                        loadFailed = true
                    )
                }
            }
        }
    }

    fun onEnabledChange(value: Boolean) {
        _uiState.update { it.copy(enabled = value) }
    }

    fun onStartTextChange(value: String) {
        _uiState.update { it.copy(startText = value) }
    }

    fun onEndTextChange(value: String) {
        _uiState.update { it.copy(endText = value) }
    }

    fun toggleDay(dayBit: Int) {
        // XOR flips only bit dayBit: mask 127 with dayBit 2 gives 127 xor 4 = 123, and toggling
        // again gives 127.
        _uiState.update { it.copy(daysOfWeekMask = it.daysOfWeekMask xor (1 shl dayBit)) }
    }

    fun save(deviceId: String) {
        // The state is read once, so the coroutine sends these values even if fields change while
        // saving.
        val state = _uiState.value
        val startMinutes = parseTimeToMinutes(state.startText)
        val endMinutes = parseTimeToMinutes(state.endText)

        // Checks run in order and the first match wins, so loadFailed is reported even when the
        // times are also invalid.
        val validationError = when {
            state.loadFailed ->
                "Avval joriy jadvalni yuklang (qayta urinib ko'ring)"

            startMinutes == null || endMinutes == null ->
                "Vaqtni SS:DD ko'rinishida kiriting (masalan 22:00)"

            // Equal times are rejected, but an end earlier than the start, such as 22:00 to 07:00,
            // passes.
            startMinutes == endMinutes ->
                "Boshlanish va tugash vaqti bir xil bo'lmasligi kerak"

            // An empty day mask is rejected only when the schedule is enabled.
            state.enabled && state.daysOfWeekMask == 0 ->
                "Kamida bitta kunni tanlang"

            else -> null
        }
        if (validationError != null) {
            _uiState.update { it.copy(errorMessage = validationError) }
            return
        }
        // Validation already rejected nulls, so this only lets Kotlin smart-cast both values to
        // Int below.
        if (startMinutes == null || endMinutes == null) return

        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null, saveSuccessMessage = null) }
            try {
                val request = BedtimeScheduleRequest(
                    enabled = state.enabled,
                    startMinuteOfDay = startMinutes,
                    endMinuteOfDay = endMinutes,
                    daysOfWeekMask = state.daysOfWeekMask
                )
                api.putBedtimeSchedule(deviceId, request)
                // triggerSync launches its own coroutine and returns at once, so the success
                // message does not wait for the sync.
                triggerSync(deviceId)
                _uiState.update {
                    it.copy(isSaving = false, saveSuccessMessage = "Saqlandi")
                }
            } catch (error: Exception) {
                // isSaving is cleared on failure as well as success, so the UI can try again.
                _uiState.update { it.copy(isSaving = false, errorMessage = error.toUzbekMessage()) }
            }
        }
    }

    fun consumeMessages() {
        _uiState.update { it.copy(errorMessage = null, saveSuccessMessage = null) }
    }

    /**
     * Errors are swallowed, so a failed sync never replaces the save's success message.
     */
    private fun triggerSync(deviceId: String) {
        viewModelScope.launch {
            try {
                api.setDeviceCommand(deviceId, SetDeviceCommandRequest("SYNC_POLICIES"))
            } catch (_: Exception) {
            }
        }
    }

    private fun minutesToText(minuteOfDay: Int): String {
        // For example, 1320 gives hour 22 and minute 0, formatted as 22:00, and 420 gives 07:00.
        val hour = minuteOfDay / 60
        val minute = minuteOfDay % 60
        return String.format("%02d:%02d", hour, minute)
    }

    private fun parseTimeToMinutes(text: String): Int? {
        // After trimming, the hour may have one or two digits and the minute exactly two: " 7:05 "
        // matches, 7:5 does not.
        val match = Regex("""^(\d{1,2}):(\d{2})$""").find(text.trim()) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        // This rejects values such as 24:00 or 9:60 that the pattern lets through.
        if (hour !in 0..23 || minute !in 0..59) return null
        // For example, 22:00 gives 22 * 60 + 0 = 1320.
        return hour * 60 + minute
    }
}
