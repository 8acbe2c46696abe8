/*
 * Fetches a family's alerts from the API into a StateFlow of AlertsUiState and marks them all read
 * on request. Creation starts a first load. loadAlerts reads the family id from the token store,
 * raises a progress flag, then stores either up to 200 alerts sorted newest first or an error
 * text. markAllRead posts the newest occurredAt as a cutoff and, after success, fills readAt
 * locally.
 */
package uz.family.parentapp.alerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uz.family.parentapp.data.SecureTokenStore
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.ensureSuccess
import uz.family.parentapp.network.model.MarkAllReadRequest
import uz.family.parentapp.util.TimeUtils.parseInstantOrNull
import uz.family.parentapp.util.toUzbekMessage

class AlertsViewModel(
    private val api: ApiService,
    private val tokenStore: SecureTokenStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlertsUiState())
    val uiState: StateFlow<AlertsUiState> = _uiState.asStateFlow()

    init {
        loadAlerts()
    }

    /**
     * True sets isRefreshing; false sets isLoading only while no alerts are held, so reloading
     * over an existing list shows no full loading state.
     */
    fun loadAlerts(isPullToRefresh: Boolean = false) {
        val familyId = tokenStore.familyId
        // Without a family id no request is made: both flags clear and a fixed error message is
        // set.
        if (familyId.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = "Oila aniqlanmadi. Qaytadan kiring.",
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = !isPullToRefresh && it.alerts.isEmpty(),
                    isRefreshing = isPullToRefresh,
                    errorMessage = null,
                )
            }

            try {
                // Alerts are sorted newest first by parsed occurredAt; entries whose time fails to
                // parse give null, which sortedByDescending places last.
                val alerts = api.getAlerts(familyId = familyId, limit = 200).sortedByDescending { parseInstantOrNull(it.occurredAt) }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        alerts = alerts,
                    )
                }
            } catch (ex: Exception) {
                // On failure the earlier alerts list stays and only the error text changes.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = ex.toUzbekMessage(),
                    )
                }
            }
        }
    }

    fun markAllRead() {
        val familyId = tokenStore.familyId ?: return
        val unreadAlerts = _uiState.value.alerts.filter { it.readAt.isNullOrBlank() }
        // No request is sent when every held alert already has a non-blank readAt.
        if (unreadAlerts.isEmpty()) return

        // Fire-and-forget on markScope, which is not tied to viewModelScope.
        markScope.launch {
            try {
                // The cutoff is the occurredAt of the newest alert by parsed time; unparseable
                // times count as Instant.MIN.
                val response = api.markAllAlertsRead(
                    familyId = familyId,
                    body = MarkAllReadRequest(
                        before = _uiState.value.alerts.maxByOrNull { parseInstantOrNull(it.occurredAt) ?: Instant.MIN }?.occurredAt,
                    )
                )
                // If ensureSuccess throws, the catch below skips the local readAt update.
                response.ensureSuccess()
                // This maps the state current on completion, not the list filtered above.
                _uiState.update { state ->
                    state.copy(
                        alerts = state.alerts.map {
                            // Alerts that already have a readAt keep their own value; a blank one
                            // counts as unread.
                            it.copy(readAt = it.readAt?.takeUnless(String::isBlank) ?: NOW_PLACEHOLDER)
                        }
                    )
                }
            } catch (_: Exception) { /* Silent failure */ }
        }
    }

    private companion object {
        /** Stand-in readAt for alerts marked read locally. */
        const val NOW_PLACEHOLDER = "pending"

        /** Independent scope so markAllRead is not cancelled with viewModelScope. */
        val markScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO
        )
    }
}
