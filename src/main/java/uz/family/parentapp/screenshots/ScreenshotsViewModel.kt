/*
 * Loads a device's screen captures into one state flow and fetches a single capture's image on
 * demand. load fills the list, sorted newest first. openCapture marks a capture as selected, then
 * downloads and decodes its image off the main thread. closeCapture clears the selection. All
 * three write to the same ScreenshotsUiState, and an image result is applied only while its
 * capture is still selected, so opening a second capture before the first finishes cannot show the
 * wrong picture.
 */
package uz.family.parentapp.screenshots

import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.util.TimeUtils
import uz.family.parentapp.util.toUzbekMessage

class ScreenshotsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ScreenshotsUiState())
    val uiState: StateFlow<ScreenshotsUiState> = _uiState.asStateFlow()

    fun load(deviceId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // Captures whose capturedAt can't be parsed get a null key, and sortedByDescending
                // puts null keys last.
                val captures = api.getScreenCaptures(deviceId)
                    .sortedByDescending { TimeUtils.parseInstantOrNull(it.capturedAt) }
                _uiState.update { it.copy(isLoading = false, captures = captures) }
            } catch (e: Exception) {
                // Any failure ends loading and shows the message, but keeps the captures list from
                // the previous successful load.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }
        }
    }

    fun openCapture(deviceId: String, captureId: String) {
        viewModelScope.launch {
            // The old bitmap and error are cleared first, so the dialog never shows the previous
            // capture's picture while the new one loads.
            _uiState.update { it.copy(selectedId = captureId, isImageLoading = true, image = null, imageError = null) }
            val (bitmap, error) = try {
                val decoded = withContext(Dispatchers.IO) {
                    // use closes the response body after its bytes are read, and also when reading
                    // or decoding throws.
                    api.getScreenCaptureImage(deviceId, captureId).use { body ->
                        val bytes = body.bytes()
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                }
                // decodeByteArray returns null for bytes it can't decode, and that case becomes a
                // fixed error message instead of an exception.
                decoded to (if (decoded == null) "Rasmni ochib bo'lmadi" else null)
            } catch (e: Exception) {
                null to e.toUzbekMessage()
            }
            // A result for a capture that is no longer open is dropped.
            _uiState.update {
                // closeCapture sets selectedId to null, so a result arriving after the dialog is
                // closed is dropped as well.
                if (it.selectedId != captureId) it
                else it.copy(isImageLoading = false, image = bitmap, imageError = error)
            }
        }
    }

    fun closeCapture() = _uiState.update {
        it.copy(selectedId = null, isImageLoading = false, image = null, imageError = null)
    }
}
