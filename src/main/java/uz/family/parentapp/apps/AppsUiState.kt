/*
 * Holds the apps screen's loading flag, rows and optional messages.
 */
package uz.family.parentapp.apps

data class AppsUiState(
    val isLoading: Boolean = false,
    val rows: List<AppRowState> = emptyList(),
    val errorMessage: String? = null,
    val snackMessage: String? = null,
)
