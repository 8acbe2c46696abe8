package uz.family.parentapp.screenshots

import android.graphics.Bitmap
import uz.family.parentapp.network.model.ScreenCaptureDto

/**
 * captures are newest first. selectedId is the capture opened in the dialog; image holds its
 * decoded bitmap once loaded, imageError the reason it could not be shown.
 */
data class ScreenshotsUiState(
    val isLoading: Boolean = true,
    val captures: List<ScreenCaptureDto> = emptyList(),
    val errorMessage: String? = null,
    val selectedId: String? = null,
    val isImageLoading: Boolean = false,
    val image: Bitmap? = null,
    val imageError: String? = null,
)
