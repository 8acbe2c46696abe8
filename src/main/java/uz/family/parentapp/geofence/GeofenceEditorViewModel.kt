/*
 * Holds one editable draft of a zone next to the list of zones for a device, all in a single
 * immutable state that the screen observes. Input handlers copy single fields into the draft,
 * startEditing fills it from an existing zone, and saveGeofence sends it to ApiService to update
 * that zone or create a new one. Network calls run in viewModelScope, and each result is merged
 * back into the state; failures become an error message. Messages stay in the state until
 * consumeMessages clears them.
 */
package uz.family.parentapp.geofence

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uz.family.parentapp.common.LatLng
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.ensureSuccess
import uz.family.parentapp.network.model.GeofenceDto
import uz.family.parentapp.network.model.GeofenceRequest
import uz.family.parentapp.util.toUzbekMessage

/**
 * ViewModel of the map geofence editor.
 *
 * Loads, creates and deletes zones and supports editing: [startEditing]
 * loads an existing zone into the draft state, allows changing its name and
 * radius, and [saveGeofence] updates the zone on the server.
 */
class GeofenceEditorViewModel(
    private val api: ApiService,
) : ViewModel() {

    /**
     * Every change goes through copy on this single flow, so observers always see a whole,
     * consistent state object.
     */
    private val _uiState = MutableStateFlow(GeofenceEditorUiState())
    val uiState: StateFlow<GeofenceEditorUiState> = _uiState.asStateFlow()

    /**
     * Replaces the whole list with the server's list; the draft fields are left as they are.
     */
    fun loadGeofences(deviceId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val list = api.getGeofences(deviceId)
                _uiState.update { it.copy(isLoading = false, geofences = list) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.toUzbekMessage()) }
            }
        }
    }

    /** Set the zone center by tapping on the map. */
    fun onMapTap(latLng: LatLng) {
        _uiState.update { it.copy(center = latLng) }
    }

    fun onNameChange(value: String) {
        _uiState.update { it.copy(name = value) }
    }

    fun onRadiusChange(value: Float) {
        _uiState.update { it.copy(radiusMeters = value) }
    }

    fun onAlertOnEnterChange(value: Boolean) {
        _uiState.update { it.copy(alertOnEnter = value) }
    }

    fun onAlertOnExitChange(value: Boolean) {
        _uiState.update { it.copy(alertOnExit = value) }
    }

    /** Load the existing [geofence] into the draft state for editing. */
    fun startEditing(geofence: GeofenceDto) {
        // The radius is stored as Float for the editor and turned back into Double on save, so
        // 150.0 becomes 150f and then 150.0 again.
        _uiState.update {
            it.copy(
                editingId = geofence.id,
                name = geofence.name,
                center = LatLng(geofence.centerLat, geofence.centerLng),
                radiusMeters = geofence.radiusMeters.toFloat(),
                alertOnEnter = geofence.alertOnEnter,
                alertOnExit = geofence.alertOnExit,
                errorMessage = null,
                infoMessage = null,
            )
        }
    }

    /** Leave editing mode and explicitly reset the draft fields. */
    fun cancelEditing() {
        // The alert flags and any messages keep their current values; only the id, name, center
        // and radius are reset.
        _uiState.update {
            it.copy(editingId = null, name = "", center = null, radiusMeters = 200f)
        }
    }

    /**
     * Save the draft: update the zone if editing, create a new one otherwise.
     * Requires a center and a non-blank name.
     */
    fun saveGeofence(deviceId: String) {
        // The checks and the request below use this snapshot, so edits made while the request is
        // in flight are not sent.
        val current = _uiState.value
        val center = current.center
        if (center == null) {
            _uiState.value = current.copy(errorMessage = "Xaritada markazni tanlang")
            return
        }
        if (current.name.isBlank()) {
            _uiState.value = current.copy(errorMessage = "Nom kiriting")
            return
        }

        // isSaving is set only after validation has passed, so a rejected draft never enters the
        // saving state.
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null, infoMessage = null) }
            try {
                val request = GeofenceRequest(
                    name = current.name,
                    centerLat = center.latitude,
                    centerLng = center.longitude,
                    radiusMeters = current.radiusMeters.toDouble(),
                    alertOnEnter = current.alertOnEnter,
                    alertOnExit = current.alertOnExit,
                )
                // A non-null editingId selects update with that id; otherwise a new zone is
                // created.
                val saved = current.editingId?.let { id ->
                    api.updateGeofence(deviceId, id, request)
                } ?: api.createGeofence(deviceId, request)

                // The list is read again at this point rather than from the snapshot, so a delete
                // or reload that finished during the request is kept. With [A, B, C] and B being
                // edited, the result is [A, B', C].
                val updated = if (current.editingId != null) {
                    // Replace the edited zone in place with the saved version.
                    _uiState.value.geofences.map { if (it.id == current.editingId) saved else it }
                } else {
                    _uiState.value.geofences + saved
                }

                // After success the id, name and center are cleared, but the radius and the alert
                // flags stay for the next draft.
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        geofences = updated,
                        editingId = null,
                        name = "",
                        center = null,
                        infoMessage = if (current.editingId != null) "Hudud yangilandi" else "Hudud saqlandi",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSaving = false, errorMessage = e.toUzbekMessage()) }
            }
        }
    }

    /**
     * No loading flag is set, and the list changes only after the call succeeds, so a failed
     * delete leaves the zone in place.
     */
    fun deleteGeofence(deviceId: String, geofenceId: String) {
        viewModelScope.launch {
            try {
                api.deleteGeofence(deviceId, geofenceId).ensureSuccess()
                // The editingId is cleared only when the deleted zone is the one being edited; the
                // draft fields stay filled either way.
                _uiState.update { state ->
                    state.copy(
                        geofences = state.geofences.filterNot { it.id == geofenceId },
                        editingId = state.editingId.takeIf { it != geofenceId },
                        infoMessage = "Hudud o'chirildi",
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.toUzbekMessage()) }
            }
        }
    }

    /** Clears the error and info messages once they have been shown. */
    fun consumeMessages() {
        // This is called after the messages are shown, so the same message is not shown twice.
        _uiState.update { it.copy(errorMessage = null, infoMessage = null) }
    }
}
