package uz.family.parentapp.map

import uz.family.parentapp.common.LatLng

/**
 * A pin at position. osmdroid shows title and the optional snippet in its info window when the pin
 * is tapped.
 */
data class MapMarker(
    val position: LatLng,
    val title: String,
    val snippet: String? = null
)
