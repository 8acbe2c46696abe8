package uz.family.parentapp.enroll

import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.util.TimeUtils
import uz.family.parentapp.util.toUzbekMessage

/**
 * Drives the "Add Device" screen:
 *  - requests a single-use enrollment token from the server,
 *  - renders it as a QR bitmap,
 *  - counts down the expiry, kept in sync with the server-issued timestamp,
 *  - polls the device list while waiting so the screen can report "enrolled"
 *    as soon as a new device shows up.
 *
 * The QR image is generated on a [Dispatchers.Default] coroutine.
 */
class EnrollDeviceViewModel(private val api: ApiService) : ViewModel() {
    private val _uiState = MutableStateFlow(EnrollUiState())
    val uiState: StateFlow<EnrollUiState> = _uiState.asStateFlow()

    private var tickerJob: Job? = null
    private var watchJob: Job? = null

    // Baseline device IDs used to detect "new" devices during polling; null until a list is had.
    private var knownDeviceIds: Set<String>? = null

    /**
     * Skips when a request is in flight, and never replaces the token once a device has enrolled,
     * so returning to the screen keeps the success state.
     */
    fun ensureToken() {
        val s = _uiState.value
        if (s.isLoading) return
        val needsToken = s.token == null || s.expired
        if (needsToken && s.enrolledDeviceName == null) {
            createEnrollmentToken()
        }
    }

    fun createEnrollmentToken() {
        viewModelScope.launch {
            // Replacing the whole state clears any old token, QR, error or enrolled name before
            // the new request starts.
            _uiState.value = EnrollUiState(isLoading = true)
            try {
                // Snapshot taken before the token exists, so any device in the list later that is
                // not here counts as newly enrolled; if this call fails the first polled list
                // becomes the baseline.
                knownDeviceIds = runCatching { api.getDevices().map { it.id }.toSet() }
                    .getOrNull()

                val token = api.createEnrollmentToken()
                // Generate the QR off the main thread.
                val bitmap = withContext(Dispatchers.Default) { generateQrCode(token.token) }

                val expiresInstant = TimeUtils.parseInstantOrNull(token.expiresAt)
                // Remaining time is measured against the device clock, e.g. expiresAt 12:15:00
                // read at 12:00:30 gives 870 seconds; coerced to at least 1 so the countdown
                // starts unexpired.
                val totalSeconds = if (expiresInstant != null) {
                    (expiresInstant.epochSecond - Instant.now().epochSecond).coerceAtLeast(1)
                } else {
                    // Fallback when the expiry is missing or unparsable.
                    15 * 60L
                }
                _uiState.value = EnrollUiState(
                    token = token.token,
                    expiresAt = token.expiresAt,
                    qrBitmap = bitmap,
                    secondsRemaining = totalSeconds,
                    totalSeconds = totalSeconds,
                )
                startTicker()
                startWatchingForNewDevice()
            } catch (e: Exception) {
                _uiState.value = EnrollUiState(errorMessage = e.toUzbekMessage())
            }
        }
    }

    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch {
            while (isActive) {
                // Without a parsable expiry the ticker stops at once, leaving secondsRemaining at
                // the 15-minute fallback.
                val expiresInstant = TimeUtils.parseInstantOrNull(_uiState.value.expiresAt) ?: break
                val seconds = (expiresInstant.epochSecond - Instant.now().epochSecond).coerceAtLeast(0)
                _uiState.update { it.copy(secondsRemaining = seconds) }
                // At expiry polling stops too, since a token that can no longer be used cannot
                // produce a new device.
                if (seconds <= 0) {
                    watchJob?.cancel()
                    break
                }
                delay(1_000)
            }
        }
    }

    private fun startWatchingForNewDevice() {
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            // Polling waits 4 seconds before each request; a failed request just waits for the
            // next round.
            while (isActive && !_uiState.value.expired) {
                delay(4_000)
                val devices = runCatching { api.getDevices() }.getOrNull() ?: continue
                val known = knownDeviceIds ?: devices.map { it.id }.toSet().also { knownDeviceIds = it }
                val newDevice = devices.firstOrNull { it.id !in known }
                if (newDevice != null) {
                    // Stopping the countdown keeps it from overwriting the success state with an
                    // expiry.
                    tickerJob?.cancel()
                    _uiState.update { it.copy(qrBitmap = null, enrolledDeviceName = newDevice.name) }
                    break
                }
            }
        }
    }

    private fun generateQrCode(content: String, size: Int = 512): Bitmap {
        val writer = QRCodeWriter()
        val matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size)
        // Row-major ARGB buffer: pixel (x, y) sits at y * size + x, e.g. 512 * 512 = 262144
        // entries.
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val offset = y * size
            for (x in 0 until size) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
    }
}
