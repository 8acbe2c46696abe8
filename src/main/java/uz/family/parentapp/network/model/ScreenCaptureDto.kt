/*
 * Pairs a required id with a capturedAt value, both kept as strings.
 */
package uz.family.parentapp.network.model

data class ScreenCaptureDto(
    val id: String,
    val capturedAt: String
)
