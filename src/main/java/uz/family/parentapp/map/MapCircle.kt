package uz.family.parentapp.map

import uz.family.parentapp.common.LatLng

/** Colours are ARGB ints (android.graphics.Color). */
data class MapCircle(
    val center: LatLng,
    val radiusMeters: Double,
    val strokeColor: Int,
    val fillColor: Int
)
