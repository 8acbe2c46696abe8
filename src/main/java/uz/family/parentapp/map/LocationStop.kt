package uz.family.parentapp.map

import uz.family.parentapp.common.LatLng

/** Taxminan bir nuqtada ≥5 daqiqa turilgan segment. */
data class LocationStop(
    val center: LatLng,
    val startCapturedAt: String,
    val endCapturedAt: String,
    val pointCount: Int
)
