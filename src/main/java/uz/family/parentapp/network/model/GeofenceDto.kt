/*
 * Describes a circular area by center coordinates and a radius in meters, with separate enter and
 * exit alert flags; the device id defaults to null.
 */
package uz.family.parentapp.network.model

data class GeofenceDto(
    val id: String,
    val name: String,
    val centerLat: Double,
    val centerLng: Double,
    val radiusMeters: Double,
    val alertOnEnter: Boolean,
    val alertOnExit: Boolean,
    val deviceId: String? = null
)
