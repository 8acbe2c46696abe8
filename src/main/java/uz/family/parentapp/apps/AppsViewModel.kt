/*
 * Loads a device's installed apps, app policies and today's usage into one state flow, and sends
 * policy edits back to the API. load builds the sorted row list. setBlocked and setDailyLimit
 * build an upsert request for save, while clearPolicy deletes. Both edit paths patch only the
 * matching row through replacePolicy rather than reloading. Load failures go to errorMessage and
 * edit failures to snackMessage, which the UI clears through the consume methods after showing
 * them.
 */
package uz.family.parentapp.apps

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.ensureSuccess
import uz.family.parentapp.network.model.AppPolicyDto
import uz.family.parentapp.network.model.UpsertAppPolicyRequest
import uz.family.parentapp.util.TimeUtils
import uz.family.parentapp.util.toUzbekMessage

class AppsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppsUiState())
    val uiState: StateFlow<AppsUiState> = _uiState.asStateFlow()

    fun load(deviceId: String) {
        viewModelScope.launch {
            // Clearing the old error first keeps a retry from still showing the previous failure
            // while it loads.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val installed = api.getInstalledApps(deviceId)
                val policies = api.getAppPolicies(deviceId)
                // Usage data is optional; a failed request just means no usage figures.
                val usage = runCatching {
                    api.getAppUsage(deviceId, date = TimeUtils.todayInTashkent())
                }.getOrDefault(emptyList())

                // If a package name repeats, associateBy and associate both keep the last entry.
                val policyMap = policies.associateBy { it.packageName }
                val usageMap = usage.associate { it.packageName to it.minutesUsed }

                // Rows come only from installed apps, so policies or usage for other packages are
                // dropped. Sorting puts apps with a policy first, then orders by label ignoring
                // case, so a policied "Zoom" comes before an unpolicied "Alarm".
                val rows = installed.map { app ->
                    AppRowState(
                        packageName = app.packageName,
                        label = app.label,
                        policy = policyMap[app.packageName],
                        minutesUsedToday = usageMap[app.packageName] ?: 0,
                    )
                }.sortedWith(compareByDescending<AppRowState> { it.policy != null }.thenBy { it.label.lowercase() })

                _uiState.update { it.copy(isLoading = false, rows = rows) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }
        }
    }

    fun setBlocked(deviceId: String, row: AppRowState, blocked: Boolean) {
        // Only the blocked flag changes here: the existing daily limit is kept and blockedUntil is
        // cleared.
        save(deviceId, row, UpsertAppPolicyRequest(
            packageName = row.packageName,
            blocked = blocked,
            dailyLimitMinutes = row.policy?.dailyLimitMinutes,
            blockedUntil = null,
        ))
    }

    fun setDailyLimit(deviceId: String, row: AppRowState, minutes: Int?) {
        // Zero or negative input becomes null, meaning no limit. For example, 0 sends null, 90
        // sends 90, and 1500 is rejected with a snack message and no request.
        val clamped = minutes?.takeIf { it > 0 }
        if (clamped != null && clamped > 24 * 60) {
            _uiState.update { it.copy(snackMessage = "Limit 1440 daqiqadan (24 soat) oshmasligi kerak") }
            return
        }
        save(deviceId, row, UpsertAppPolicyRequest(
            packageName = row.packageName,
            blocked = row.effectivelyBlocked,
            dailyLimitMinutes = clamped,
            blockedUntil = row.policy?.blockedUntil.takeIf { row.effectivelyBlocked },
        ))
    }

    private fun save(deviceId: String, row: AppRowState, request: UpsertAppPolicyRequest) {
        viewModelScope.launch {
            try {
                val policy = api.upsertAppPolicy(deviceId, request)
                // The row takes the policy the server returns, not the request that was sent.
                replacePolicy(row.packageName, policy)
            } catch (e: Exception) {
                _uiState.update { it.copy(snackMessage = "Saqlab bo'lmadi: ${e.toUzbekMessage()}") }
            }
        }
    }

    fun clearPolicy(deviceId: String, row: AppRowState) {
        // A row without a policy has nothing to delete, so no request is made.
        val id = row.policy?.id ?: return
        viewModelScope.launch {
            try {
                // The row is cleared only if the delete call and ensureSuccess return without
                // throwing.
                api.deleteAppPolicy(deviceId, id).ensureSuccess()
                replacePolicy(row.packageName, null)
            } catch (e: Exception) {
                _uiState.update { it.copy(snackMessage = "Cheklovni olib tashlab bo'lmadi: ${e.toUzbekMessage()}") }
            }
        }
    }

    private fun replacePolicy(packageName: String, policy: AppPolicyDto?) {
        _uiState.update { current ->
            current.copy(
                rows = current.rows.map {
                    // Rows with any other package name are kept unchanged.
                    if (it.packageName == packageName) it.copy(policy = policy) else it
                }
            )
        }
    }

    fun consumeError() = _uiState.update { it.copy(errorMessage = null) }

    fun consumeSnack() = _uiState.update { it.copy(snackMessage = null) }
}
