/*
 * Holds a position and its capture time; accuracy and battery level are optional and default to
 * null.
 */
package uz.family.parentapp.network.model

data class LocationDto(
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
    val batteryLevel: Int? = null,
    val capturedAt: String
)
