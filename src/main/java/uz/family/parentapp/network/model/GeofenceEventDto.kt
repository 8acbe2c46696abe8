/*
 * Records one event tied to a geofence by both id and name, with its type and time kept as
 * strings.
 */
package uz.family.parentapp.network.model

data class GeofenceEventDto(
    val id: String,
    val geofenceId: String,
    val geofenceName: String,
    val type: String,
    val occurredAt: String
)
