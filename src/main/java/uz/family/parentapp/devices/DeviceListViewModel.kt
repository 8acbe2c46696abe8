/*
 * Keeps the parent's device screen in one StateFlow. A polling loop, manual refresh and retry all
 * fill it through the same device fetch, and polling and refresh also fetch the unread alert
 * count. Rename, remove, password change and logout run in viewModelScope and write their results
 * or snackbar text into that state. Error and snack text stay set until the UI calls consumeError
 * or consumeSnack. Polling runs only after a caller starts it, and it stops on logout and when the
 * ViewModel is cleared.
 */
package uz.family.parentapp.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import uz.family.parentapp.data.SecureTokenStore
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.ensureSuccess
import uz.family.parentapp.network.model.ChangePasswordRequest
import uz.family.parentapp.network.model.LogoutRequest
import uz.family.parentapp.network.model.RenameDeviceRequest
import uz.family.parentapp.util.isNetworkError
import uz.family.parentapp.util.toUzbekMessage

class DeviceListViewModel(
    private val api: ApiService,
    private val tokenStore: SecureTokenStore,
) : ViewModel() {

    /**
     * The state is seeded with userName from the token store at construction; every other field
     * starts from the DeviceListUiState defaults.
     */
    private val _uiState = MutableStateFlow(
        DeviceListUiState(userName = tokenStore.userName),
    )
    val uiState: StateFlow<DeviceListUiState> = _uiState.asStateFlow()

    /**
     * Lets startPolling detect a running loop and lets stopPolling cancel it; it is null before
     * the first start and after a stop.
     */
    private var pollingJob: Job? = null

    /** Starts the device-list refresh loop unless one is already running; stopped in [onCleared]. */
    fun startPolling(intervalMillis: Long = POLL_INTERVAL_MS) {
        // A job that has finished or been cancelled is not active, so a new loop may start in its
        // place.
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            loadDevices()
            loadUnreadAlertCount()
            // The loop ends only when its job is cancelled. The delay starts after both loads
            // finish, so with the default 20000 ms a new cycle begins about 20 s plus request time
            // after the last one.
            while (true) {
                delay(intervalMillis)
                loadDevices()
                loadUnreadAlertCount()
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun loadUnreadAlertCount() {
        // Without a family id no request is made and the previous count stays.
        val familyId = tokenStore.familyId ?: return
        val alerts = try {
            api.getAlerts(familyId, limit = 200)
        } catch (_: Exception) {
            // Any failure keeps the old count instead of resetting it to zero.
            return
        }
        // An alert counts as unread when readAt is null or blank, counted only within the list
        // returned for limit 200.
        _uiState.update { it.copy(unreadAlertCount = alerts.count { a -> a.readAt.isNullOrBlank() }) }
    }

    fun refresh() {
        viewModelScope.launch {
            // isRefreshing is set here and not by loadDevices, so only manual refreshes show it.
            _uiState.update { it.copy(isRefreshing = true) }
            loadDevices()
            loadUnreadAlertCount()
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    fun retry() {
        viewModelScope.launch { loadDevices() }
    }

    private suspend fun loadDevices() {
        // The full loading indicator shows only until the first successful load, so later polls
        // update the list quietly.
        if (!_uiState.value.hasLoadedOnce) {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        }
        try {
            val devices = api.getDevices()
            _uiState.update {
                it.copy(
                    isLoading = false,
                    devices = devices,
                    hasLoadedOnce = true,
                    isOffline = false,
                    errorMessage = null,
                )
            }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isOffline = e.isNetworkError(),
                    errorMessage = if (it.devices.isEmpty()) e.toUzbekMessage() else null,
                )
            }
        }
    }

    fun renameDevice(deviceId: String, newName: String) {
        val name = newName.trim()
        // The check uses the trimmed name, so a name of only spaces is rejected. A name of 101
        // characters after trimming shows a snack and sends no request.
        if (name.isBlank() || name.length > 100) {
            _uiState.update {
                it.copy(snackMessage = "Nom 1-100 belgidan iborat bo'lishi kerak")
            }
            return
        }
        viewModelScope.launch {
            try {
                val updated = api.renameDevice(deviceId, RenameDeviceRequest(name))
                _uiState.update { state ->
                    state.copy(
                        devices = state.devices.map { if (it.id == deviceId) updated else it },
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(snackMessage = "Nomni o'zgartirib bo'lmadi: ${e.toUzbekMessage()}") }
            }
        }
    }

    fun removeDevice(deviceId: String) {
        viewModelScope.launch {
            try {
                val response = api.deleteDevice(deviceId)
                // The local list changes only after ensureSuccess returns without throwing.
                response.ensureSuccess()
                _uiState.update { state ->
                    state.copy(
                        devices = state.devices.filter { it.id != deviceId },
                        snackMessage = "Qurilma olib tashlandi",
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(snackMessage = "Qurilmani olib tashlab bo'lmadi: ${e.toUzbekMessage()}")
                }
            }
        }
    }

    /**
     * Changes the signed-in parent's password. On success the tokens returned
     * by the server are stored; a 401 means the current password was wrong.
     */
    fun changePassword(current: String, new: String, onDone: () -> Unit) {
        if (current.isBlank() || new.isBlank()) {
            _uiState.update { it.copy(snackMessage = "Ikkala parolni kiriting") }
            return
        }
        // The range is inclusive: 7 characters are rejected and 72 are accepted.
        if (new.length !in 8..72) {
            _uiState.update { it.copy(snackMessage = "Yangi parol 8-72 belgidan iborat bo'lishi kerak") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(passwordChanging = true) }
            try {
                val response = api.changePassword(
                    ChangePasswordRequest(
                        currentPassword = current,
                        newPassword = new,
                    ),
                )
                tokenStore.updateTokens(
                    response.accessToken,
                    response.refreshToken,
                    response.accessTokenExpiresAt?.let {
                        // A missing or unparsable expiry is stored as 0L.
                        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                    } ?: 0L,
                )
                _uiState.update {
                    it.copy(
                        passwordChanging = false,
                        snackMessage = "Parol o'zgartirildi. Boshqa qurilmalardagi sessiyalar yopildi",
                    )
                }
                // onDone runs only after the tokens are stored and the success snack is set.
                onDone()
            } catch (e: Exception) {
                val message = when {
                    // A 401 is shown as a wrong current password; every other failure uses the
                    // generic message.
                    e is HttpException && e.code() == 401 -> "Joriy parol noto'g'ri"
                    else -> e.toUzbekMessage()
                }
                _uiState.update { it.copy(passwordChanging = false, snackMessage = message) }
            }
        }
    }

    fun logout() {
        // Polling stops first so the loop does not fetch again while the session is being cleared.
        stopPolling()
        // The token is read before the launch, ahead of clear().
        val refreshToken = tokenStore.refreshToken
        viewModelScope.launch {
            // A failed server logout is ignored, so local tokens are cleared either way.
            runCatching { api.logout(LogoutRequest(refreshToken)) }
            tokenStore.clear()
            // The whole state is replaced, which drops the devices and userName along with setting
            // loggedOut.
            _uiState.value = DeviceListUiState(loggedOut = true)
        }
    }

    /**
     * The UI calls these after showing a message so it is not shown again.
     */
    fun consumeError() = _uiState.update { it.copy(errorMessage = null) }
    fun consumeSnack() = _uiState.update { it.copy(snackMessage = null) }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }

    private companion object {
        /** Default interval between device-list refreshes. */
        const val POLL_INTERVAL_MS = 20_000L
    }
}
