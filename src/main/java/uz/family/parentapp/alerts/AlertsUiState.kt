/*
 * Immutable state snapshot holding loading and refresh flags, the fetched alerts and an optional
 * error text.
 */
package uz.family.parentapp.alerts

import uz.family.parentapp.network.model.AlertDto

data class AlertsUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val alerts: List<AlertDto> = emptyList(),
    val errorMessage: String? = null,
)
