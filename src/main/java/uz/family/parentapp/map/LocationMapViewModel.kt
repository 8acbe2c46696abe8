package uz.family.parentapp.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import uz.family.parentapp.common.LatLng
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.model.LocationDto
import uz.family.parentapp.util.toUzbekMessage

class LocationMapViewModel(private val api: ApiService) : ViewModel() {

    private val _uiState = MutableStateFlow(LocationMapUiState())
    val uiState: StateFlow<LocationMapUiState> = _uiState.asStateFlow()

    // The live loop, or the load of the chosen day; whichever feeds the points now.
    private var liveJob: Job? = null
    private var deviceId: String? = null

    fun startPolling(deviceId: String, intervalMillis: Long = POLL_INTERVAL_MS) {
        this.deviceId = deviceId
        // Cancels any earlier live loop before a new one starts; deviceId is set first so the
        // restarted loop reads the new device.
        stopPolling()
        viewModelScope.launch { loadDates(deviceId) }
        // The mode survives a restart, so a day picked earlier is reloaded once instead of
        // resuming live polling.
        val initial = _uiState.value.mode
        if (initial is HistoryMode.Day) {
            liveJob = viewModelScope.launch { loadDayHistory(deviceId, initial.date) }
        } else {
            startLiveMode(intervalMillis)
        }
    }

    fun stopPolling() {
        liveJob?.cancel()
        liveJob = null
    }

    /** Switches to live mode: polls the latest location and today's history. */
    fun selectLive() {
        if (deviceId == null) return
        // Already live means a loop is running; starting another would poll twice.
        if (_uiState.value.mode is HistoryMode.Live) return
        _uiState.update { it.copy(mode = HistoryMode.Live, isLoading = true) }
        startLiveMode(POLL_INTERVAL_MS)
    }

    /** Shows the history of the given day; today's date switches to live mode. */
    fun selectDay(date: String) {
        val deviceId = this.deviceId ?: return
        if (date == todayTashkentDate()) {
            // Today is shown in live mode.
            selectLive()
            return
        }
        // Stops live polling or an earlier day's load, so neither can overwrite the chosen day's
        // points.
        liveJob?.cancel()
        _uiState.update { it.copy(mode = HistoryMode.Day(date), isLoading = true) }
        liveJob = viewModelScope.launch { loadDayHistory(deviceId, date) }
    }

    private fun startLiveMode(intervalMillis: Long) {
        val deviceId = this.deviceId ?: return
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            _uiState.update { it.copy(mode = HistoryMode.Live) }
            // The date list is refetched only when the Tashkent date changes between ticks, e.g.
            // when one tick runs just before midnight and the next just after.
            var activeDate = todayTashkentDate()
            while (true) {
                loadLatest(deviceId)
                // Reload the date list when the day rolls over, then fetch
                // today's points.
                val today = todayTashkentDate()
                if (today != activeDate) {
                    loadDates(deviceId)
                    activeDate = today
                }
                // Requests today alone, so in live mode the list holds just today's points; the
                // list is replaced on each pass.
                loadDayHistory(deviceId, today)
                // Each pass waits for both fetches before sleeping, so the gap between passes is
                // the interval plus the request time.
                delay(intervalMillis)
            }
        }
    }

    private suspend fun loadDates(deviceId: String) {
        try {
            _uiState.update { it.copy(availableDates = api.getLocationDates(deviceId)) }
        } catch (e: Exception) {
            // The date list is optional; failures leave the current one in place.
        }
    }

    private suspend fun loadLatest(deviceId: String) {
        try {
            val response = api.getLatestLocation(deviceId)
            if (response.isSuccessful && response.body() != null) {
                val dto = response.body()!!
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        latestLocation = LatLng(dto.lat, dto.lng),
                        latestAccuracy = dto.accuracy,
                        latestCapturedAt = dto.capturedAt,
                        errorMessage = null,
                        hasAnyData = true
                    )
                }
            } else if (response.code() == 404) {
                // A 404 is treated as "no location yet": loading ends and any old error is
                // cleared.
                _uiState.update { it.copy(isLoading = false, errorMessage = null) }
            } else {
                val e = HttpException(response)
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }
        } catch (e: Exception) {
            _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
        }
    }

    private suspend fun loadDayHistory(deviceId: String, date: String) {
        try {
            val history = api.getLocationHistory(
                deviceId = deviceId,
                from = date,
                to = date
            )
            applyHistory(history)
        } catch (e: CancellationException) {
            // A load replaced by another mode or day ends quietly.
            throw e
        } catch (e: Exception) {
            // Errors are only surfaced in day mode.
            val current = _uiState.value.mode
            if (current is HistoryMode.Day) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }
        }
    }

    private fun applyHistory(history: List<LocationDto>) {
        val points = history
            .filter { it.accuracy == null || it.accuracy <= ACCURACY_THRESHOLD_METERS }
            .map {
                TimedLocationPoint(
                    position = LatLng(it.lat, it.lng),
                    capturedAt = it.capturedAt,
                    accuracy = it.accuracy,
                    batteryLevel = it.batteryLevel
                )
            }
        _uiState.update { state ->
            state.copy(
                isLoading = false,
                historyPoints = points,
                stops = detectStops(points),
                // In live mode the error is the latest-location call's, so it stays.
                errorMessage = if (state.mode is HistoryMode.Live) state.errorMessage else null,
                hasAnyData = state.hasAnyData || history.isNotEmpty()
            )
        }
    }

    /** Selects the history point nearest to the tap and the stop that covers it. */
    fun onMapTapped(tap: LatLng) {
        val state = _uiState.value
        // Ignores the tap when there is no nearest history point.
        val nearest = findNearestPoint(state.historyPoints, tap) ?: return
        // The first stop in list order that covers the point wins.
        val matchingStop = state.stops.firstOrNull { stop -> stop.covers(nearest) }
        // Builds the new state from the one read above; an update landing in between is
        // overwritten.
        _uiState.value = state.copy(selectedPoint = nearest, selectedPointStop = matchingStop)
    }

    fun dismissPointInspector() {
        _uiState.update { it.copy(selectedPoint = null, selectedPointStop = null) }
    }

    private fun todayTashkentDate(): String =
        LocalDate.now(ZoneId.of("Asia/Tashkent")).toString()

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }

    private companion object {
        /** Default interval between live updates. */
        const val POLL_INTERVAL_MS = 30_000L

        /** History points with a worse reported accuracy are dropped. */
        const val ACCURACY_THRESHOLD_METERS = 150.0
    }
}
