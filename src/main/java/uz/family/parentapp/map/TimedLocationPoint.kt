package uz.family.parentapp.map

import uz.family.parentapp.common.LatLng

/** One history point with its capture time. */
data class TimedLocationPoint(
    val position: LatLng,
    val capturedAt: String,
    val accuracy: Double? = null,
    val batteryLevel: Int? = null
)
