/*
 * Holds the same area and alert fields as GeofenceDto, but without its id or device id.
 */
package uz.family.parentapp.network.model

data class GeofenceRequest(
    val name: String,
    val centerLat: Double,
    val centerLng: Double,
    val radiusMeters: Double,
    val alertOnEnter: Boolean,
    val alertOnExit: Boolean
)
