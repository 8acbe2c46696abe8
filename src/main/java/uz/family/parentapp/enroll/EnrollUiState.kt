/*
 * Holds enrollment screen state: the issued token and its QR bitmap, a countdown, any error, and
 * the enrolled device name.
 */
package uz.family.parentapp.enroll

import android.graphics.Bitmap

data class EnrollUiState(
    val isLoading: Boolean = false,
    val token: String? = null,
    val expiresAt: String? = null,
    val qrBitmap: Bitmap? = null,
    val errorMessage: String? = null,
    val secondsRemaining: Long = 0L,
    val totalSeconds: Long = 1L,
    val enrolledDeviceName: String? = null,
) {
    /**
     * Needs a token: with no token this stays false even at zero seconds.
     */
    val expired: Boolean get() = token != null && secondsRemaining <= 0L
}
