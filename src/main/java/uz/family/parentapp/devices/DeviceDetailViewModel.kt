/*
 * Holds and updates the state of a screen that shows one device, exposing it as a read-only
 * StateFlow for the UI to observe. Each action launches a coroutine in viewModelScope, calls
 * ApiService and folds the result into the state with update-and-copy. Loading fetches the device
 * first and then three extra facts one after another, even when the device fetch failed. Renames
 * and removals report their outcome through snackMessage, which the UI clears with consumeSnack.
 */
package uz.family.parentapp.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.ensureSuccess
import uz.family.parentapp.network.model.RenameDeviceRequest
import uz.family.parentapp.util.TimeUtils
import uz.family.parentapp.util.toUzbekMessage

class DeviceDetailViewModel(
    private val api: ApiService
) : ViewModel() {

    /**
     * All state changes go through this private flow, and uiState is its read-only view.
     */
    private val _uiState = MutableStateFlow(DeviceDetailUiState())
    val uiState: StateFlow<DeviceDetailUiState> = _uiState.asStateFlow()

    fun load(deviceId: String) {
        viewModelScope.launch {
            // Clearing errorMessage here keeps an earlier failure from showing after a reload
            // starts.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // The device is found by filtering the full device list; a missing id sets
                // notFound rather than errorMessage, so the screen can tell "gone" from "failed".
                val device = api.getDevices().firstOrNull { it.id == deviceId }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        device = device,
                        notFound = device == null
                    )
                }
            } catch (e: Exception) {
                // On failure, device and notFound keep their previous values, so earlier data
                // stays on screen beside the error.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }

            // Best-effort supplementary facts; each failure is independent and silent.
            runCatching { api.getGeofences(deviceId) }.onSuccess { fences ->
                _uiState.update { it.copy(geofenceCount = fences.size) }
            }
            // A non-2xx schedule response sets bedtimeEnabled to false, while a thrown exception
            // leaves the old value unchanged.
            runCatching { api.getBedtimeSchedule(deviceId) }.onSuccess { resp ->
                val schedule = if (resp.isSuccessful) resp.body() else null
                _uiState.update { it.copy(bedtimeEnabled = schedule?.enabled ?: false) }
            }
            runCatching {
                // An empty usage list sums to 0 minutes, not null.
                api.getAppUsage(deviceId, TimeUtils.todayInTashkent())
            }.onSuccess { usage ->
                _uiState.update { it.copy(screenTimeTodayMinutes = usage.sumOf { entry -> entry.minutesUsed }) }
            }
        }
    }

    fun renameDevice(deviceId: String, newName: String) {
        val trimmed = newName.trim()
        // The check runs on the trimmed name, so "  a  " passes as "a", while a blank or
        // 101-character name is rejected without a network call.
        if (trimmed.isBlank() || trimmed.length > 100) {
            _uiState.update { it.copy(snackMessage = "Nom 1-100 belgidan iborat bo'lishi kerak") }
            return
        }
        viewModelScope.launch {
            try {
                val updated = api.renameDevice(deviceId, RenameDeviceRequest(trimmed))
                // The device returned by the server replaces the local copy, so the screen shows
                // the server's stored name.
                _uiState.update { it.copy(device = updated, snackMessage = "Nom saqlandi") }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(snackMessage = "Nomni o'zgartirib bo'lmadi: ${e.toUzbekMessage()}")
                }
            }
        }
    }

    fun removeDevice(deviceId: String) {
        viewModelScope.launch {
            try {
                // ensureSuccess is what turns a non-2xx delete into the catch branch; without it
                // isRemoved would be set on failure.
                api.deleteDevice(deviceId).ensureSuccess()
                // isRemoved is only set after a successful delete, and the UI can observe it to
                // leave the screen.
                _uiState.update { it.copy(isRemoved = true) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(snackMessage = "Qurilmani olib tashlab bo'lmadi: ${e.toUzbekMessage()}")
                }
            }
        }
    }

    /**
     * These clear the one-time messages after the UI has shown them, so they do not appear again.
     */
    fun consumeError() = _uiState.update { it.copy(errorMessage = null) }
    fun consumeSnack() = _uiState.update { it.copy(snackMessage = null) }
}
