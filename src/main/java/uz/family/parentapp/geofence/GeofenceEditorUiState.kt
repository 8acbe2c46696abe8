/*
 * Immutable geofence editor state: the loaded geofence list, the fields of one draft (name,
 * optional center, radius, enter and exit alerts), and the loading, saving and message flags.
 */
package uz.family.parentapp.geofence

import uz.family.parentapp.common.LatLng
import uz.family.parentapp.network.model.GeofenceDto

data class GeofenceEditorUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val geofences: List<GeofenceDto> = emptyList(),
    val editingId: String? = null,
    val name: String = "",
    val center: LatLng? = null,
    val radiusMeters: Float = 200f,
    val alertOnEnter: Boolean = true,
    val alertOnExit: Boolean = true,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
)
