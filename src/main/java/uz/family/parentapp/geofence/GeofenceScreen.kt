/*
 * Edits a device's geofences on a map. It loads the zones for deviceId, draws each saved zone as a
 * blue circle and the draft as an orange one, and lists the zones below with edit and delete
 * buttons. Map taps, name typing and slider moves go to GeofenceEditorViewModel, which holds the
 * draft, and Save sends it for this device. While a zone is being edited its saved circle is left
 * out, so only the draft marks it. Errors take priority over info messages in the snackbar.
 */
package uz.family.parentapp.geofence

import android.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.common.LatLng
import uz.family.parentapp.map.MapCircle
import uz.family.parentapp.map.OsmMapView
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.SnackbarMessageEffect
import uz.family.parentapp.ui.theme.Spacing

/**
 * The map is given this fixed centre on every composition, whatever zones the device has.
 */
private val DEFAULT_CENTER = LatLng(41.311081, 69.240562) // Tashkent

/** Zones of one device: tap the map to place the centre, then name and save; edit or delete below. */
@Composable
fun GeofenceScreen(
    deviceId: String,
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    viewModel: GeofenceEditorViewModel = viewModel(factory = viewModelFactory),
) {
    val uiState by viewModel.uiState.collectAsState()
    // The load is keyed on deviceId, so it runs once per id rather than on every recomposition.
    LaunchedEffect(deviceId) { viewModel.loadGeofences(deviceId) }
    val snackbarHostState = remember { SnackbarHostState() }
    // When both messages are set, the error is shown first; both are cleared through
    // consumeMessages.
    SnackbarMessageEffect(snackbarHostState, uiState.errorMessage ?: uiState.infoMessage, viewModel::consumeMessages)

    // Saved zones in blue; the draft (new or being edited) in orange.
    val circles = uiState.geofences.filter { it.id != uiState.editingId }.map {
        // The colours are ARGB hex. Each fill reuses its stroke colour with a leading alpha byte,
        // so 0x33 gives the blue fill about 20% opacity.
        MapCircle(LatLng(it.centerLat, it.centerLng), it.radiusMeters, Color.parseColor("#1565C0"), Color.parseColor("#331565C0"))
    } + listOfNotNull(uiState.center?.let {
        // The slider's Float radius is converted to Double to match the saved zones' radius type.
        MapCircle(it, uiState.radiusMeters.toDouble(), Color.parseColor("#8A5300"), Color.parseColor("#668A5300"))
    })

    Scaffold(
        topBar = { AppTopBar(title = "Geohududlar", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Map taps go straight to the view model's onMapTap, and the circle list is rebuilt
            // from state on every recomposition.
            OsmMapView(
                center = DEFAULT_CENTER,
                modifier = Modifier.fillMaxWidth().height(260.dp),
                circles = circles,
                onMapTap = viewModel::onMapTap,
            )
            // One bar covers both loading and saving.
            if (uiState.isLoading || uiState.isSaving) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Column(Modifier.padding(Spacing.md), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // The heading shows a tap prompt while there is no centre; once a centre is set it
                // says edit when editingId is set and new zone otherwise.
                Text(
                    text = if (uiState.center == null) "Markazni tanlash uchun xaritaga bosing"
                    else if (uiState.editingId != null) "Hududni tahrirlash" else "Yangi hudud",
                    style = MaterialTheme.typography.titleSmall,
                )
                OutlinedTextField(
                    value = uiState.name,
                    onValueChange = viewModel::onNameChange,
                    label = { Text("Hudud nomi") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // toInt truncates, so a radius of 150.7 shows as 150 m.
                Text("Radius: ${uiState.radiusMeters.toInt()} m", style = MaterialTheme.typography.bodyMedium)
                // The slider limits the draft radius to between 50 and 3000 metres.
                Slider(value = uiState.radiusMeters, onValueChange = viewModel::onRadiusChange, valueRange = 50f..3000f)
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // Save is disabled only while saving. This screen does not check for a centre
                    // or a name before calling saveGeofence.
                    Button(onClick = { viewModel.saveGeofence(deviceId) }, enabled = !uiState.isSaving) { Text("Saqlash") }
                    // Cancel appears only while an existing zone is being edited.
                    if (uiState.editingId != null) {
                        OutlinedButton(onClick = viewModel::cancelEditing) { Text("Bekor qilish") }
                    }
                }
            }
            // The empty message waits until loading ends, so it does not flash during the first
            // load.
            if (uiState.geofences.isEmpty() && !uiState.isLoading) {
                Text(
                    "Hali hudud yo'q",
                    modifier = Modifier.padding(horizontal = Spacing.md),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // weight(1f) gives the list whatever height is left under the map and the form.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Zones are keyed by id, which must be unique or LazyColumn throws.
                items(uiState.geofences, key = { it.id }) { zone ->
                    ListItem(
                        headlineContent = { Text(zone.name) },
                        supportingContent = { Text("Radius: ${zone.radiusMeters.toInt()} m") },
                        trailingContent = {
                            Row {
                                IconButton(onClick = { viewModel.startEditing(zone) }) {
                                    Icon(Icons.Default.Edit, contentDescription = "Tahrirlash")
                                }
                                // Delete is called at once, with no confirmation step in this
                                // screen.
                                IconButton(onClick = { viewModel.deleteGeofence(deviceId, zone.id) }) {
                                    Icon(Icons.Default.Delete, contentDescription = "O'chirish")
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
