package uz.family.parentapp.remote

import uz.family.parentapp.network.model.CommandStatusDto
import uz.family.parentapp.network.model.ForegroundAppDto

/**
 * isLoading starts true, so the first frame shows the spinner. status is null until the first
 * load succeeds; foregroundApp stays null while the child has reported no app yet.
 */
data class RemoteControlUiState(
    val isLoading: Boolean = true,
    val isSending: Boolean = false,
    val status: CommandStatusDto? = null,
    val foregroundApp: ForegroundAppDto? = null,
    val errorMessage: String? = null,
    val snackMessage: String? = null,
)
