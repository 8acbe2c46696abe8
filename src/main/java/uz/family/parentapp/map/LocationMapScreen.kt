/*
 * Shows one map screen for a device that switches between a live view of the latest position and a
 * replay of a chosen day, all driven by the view model's uiState flow. Polling starts when the
 * screen starts and stops when it stops. Map taps go to the view model, and whatever point and
 * stop it selects are shown in a dialog. Local state covers only UI matters: whether the date
 * sheet is open and a short-lived centering request passed to OsmMapView. Dates and times are
 * labelled against a fixed Tashkent zone.
 */
package uz.family.parentapp.map

import android.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.common.LatLng
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.OnStartStopEffect
import uz.family.parentapp.ui.components.PillTone
import uz.family.parentapp.ui.components.StatusPill
import uz.family.parentapp.ui.theme.Spacing
import uz.family.parentapp.util.TimeUtils

/**
 * Used as the map's base center only while uiState has no latestLocation, so the map has a
 * position before the first fix arrives.
 */
private val DEFAULT_LOCATION = LatLng(41.311081, 69.240562) // Tashkent fallback
/**
 * A fixed zone means "today" and "yesterday" in formatDateLabel follow Tashkent calendar days,
 * whatever zone the phone is set to.
 */
private val TASHKENT_ZONE = ZoneId.of("Asia/Tashkent")

/**
 * Yagona xarita ekrani:
 *  - Yuqorida tarix tugmasi (sana tanlash)
 *  - Jonli rejimda — online holat + oxirgi vaqt
 *  - Kunlikda — nuqtalar + "N daqiqa bo'lgan" joylar
 *  - Har bir nuqtaga bosganda aniq vaqt ko'rinadi
 */
@Composable
fun LocationMapScreen(
    deviceId: String,
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    onGeofenceClick: () -> Unit,
    viewModel: LocationMapViewModel = viewModel(factory = viewModelFactory),
) {
    // Every field read below comes from this snapshot, so each new emission from the view model
    // recomposes the whole screen.
    val uiState by viewModel.uiState.collectAsState()
    // This is plain UI state, not view model state; the sheet is composed only while it is true.
    var showHistorySheet by remember { mutableStateOf(false) }
    // Xaritani tegishli nuqtaga markazlash uchun
    var centerTarget by remember { mutableStateOf<LatLng?>(null) }
    // Holds the mode key that was last auto-centered, so each mode centers once rather than on
    // every data refresh. For example, going from "live" to a day gives the key "day:" plus that
    // date; it differs from the stored key, so the effect centers again, and returning to live
    // differs once more.
    var centeredForKey by remember { mutableStateOf<String?>(null) }

    // Avto markazlash faqat yangi rejim ochilganda bir marta — har yangilanishda emas
    val modeKey = when (val m = uiState.mode) {
        // The day key includes the date, so picking a different day counts as a new mode and is
        // centered again.
        HistoryMode.Live -> "live"
        is HistoryMode.Day -> "day:${m.date}"
    }
    // Keyed on the data as well as the mode, so a mode opened before its points arrive still gets
    // centered when the first point shows up; the guard below skips all later updates for the same
    // key.
    LaunchedEffect(modeKey, uiState.latestLocation, uiState.historyPoints) {
        // The key already matches, so this mode has been centered and the effect does nothing.
        if (centeredForKey == modeKey) return@LaunchedEffect
        // Live mode uses the latest fix. Day mode uses the last element of historyPoints, and
        // yields null when that list is empty.
        val target = when (uiState.mode) {
            HistoryMode.Live -> uiState.latestLocation
            is HistoryMode.Day -> uiState.historyPoints.lastOrNull()?.position
        }
        // When there is no target yet, the key is not stored, so the effect tries again on the
        // next change of location or points.
        if (target != null) {
            centeredForKey = modeKey
            centerTarget = target
        }
    }
    // Markazlash so'rovi bajarilgach, uni tozalaymiz
    LaunchedEffect(centerTarget) {
        // The reset lets a later request with the same coordinates change state again.
        // mutableStateOf ignores a write equal to the current value, so without it a second
        // centering on the same point would not reach the map.
        if (centerTarget != null) {
            // The request stays non-null on OsmMapView's centerTo for 600 ms before being cleared.
            delay(600)
            centerTarget = null
        }
    }

    // Polling follows the lifecycle: it restarts with deviceId on every start and stops on stop,
    // so nothing is fetched while the screen is stopped.
    OnStartStopEffect(onStart = { viewModel.startPolling(deviceId) }, onStop = { viewModel.stopPolling() })

    // Every choice in the sheet, and dismissal, sets the flag back to false, so the sheet closes
    // after any selection.
    if (showHistorySheet) {
        HistoryPickerSheet(
            availableDates = uiState.availableDates,
            currentMode = uiState.mode,
            onSelectLive = { viewModel.selectLive(); showHistorySheet = false },
            onSelectDay = { date -> viewModel.selectDay(date); showHistorySheet = false },
            onDismiss = { showHistorySheet = false },
        )
    }

    // The dialog exists only while the view model holds a selected point; closing it goes through
    // dismissPointInspector, so the view model stays the single owner of the selection.
    uiState.selectedPoint?.let { point ->
        PointInspectorDialog(point = point, stop = uiState.selectedPointStop, onDismiss = viewModel::dismissPointInspector)
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "Joylashuv",
                subtitle = when (val m = uiState.mode) {
                    // The subtitle follows the mode: a fixed live label, or the day's label from
                    // formatDateLabel.
                    HistoryMode.Live -> "Jonli"
                    is HistoryMode.Day -> formatDateLabel(m.date)
                },
                onBack = onBack,
                actions = {
                    IconButton(onClick = { showHistorySheet = true }) {
                        Icon(Icons.Default.CalendarMonth, contentDescription = "Tarixni tanlash")
                    }
                    IconButton(onClick = onGeofenceClick) {
                        Icon(Icons.Default.Place, contentDescription = "Geofence")
                    }
                },
            )
        },
        floatingActionButton = {
            val center = when (uiState.mode) {
                // This picks the same target as the auto-centering effect, and the button is
                // hidden when that target is null.
                HistoryMode.Live -> uiState.latestLocation
                is HistoryMode.Day -> uiState.historyPoints.lastOrNull()?.position
            }
            if (center != null) {
                // Each tap sets a new request. Because the effect clears it after 600 ms, tapping
                // again later re-centers even on the same point.
                FloatingActionButton(onClick = { centerTarget = center }) {
                    Icon(Icons.Default.LocationSearching, contentDescription = "Markazlash")
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Each stop becomes one circle with a fixed 22 m radius and fixed colors, whatever the
            // stop's duration.
            val circles = uiState.stops.map { stop ->
                MapCircle(
                    center = stop.center,
                    radiusMeters = 22.0,
                    strokeColor = Color.parseColor("#8A5300"),
                    fillColor = Color.parseColor("#668A5300"),
                )
            }
            // center is the resting position and centerTo is the one-shot request. The polyline is
            // always built from historyPoints, the marker only in live mode, and the trailing
            // lambda passes each tapped point to onMapTapped.
            OsmMapView(
                modifier = Modifier.fillMaxSize(),
                center = uiState.latestLocation ?: DEFAULT_LOCATION,
                centerTo = centerTarget,
                singleMarkers = if (uiState.mode is HistoryMode.Live && uiState.latestLocation != null) {
                    // The single marker shows the latest fix with a relative capture time as its
                    // snippet; the snippet is null when the capture time is unknown.
                    listOf(
                        MapMarker(
                            position = uiState.latestLocation!!,
                            title = "Oxirgi joylashuv",
                            snippet = uiState.latestCapturedAt?.let { "Vaqt: ${TimeUtils.relativeTime(it)}" },
                        ),
                    )
                } else {
                    emptyList()
                },
                polylinePoints = uiState.historyPoints.map { it.position },
                circles = circles,
            ) { point ->
                viewModel.onMapTapped(point)
            }

            // The spinner appears only when nothing has loaded yet. Refreshes after data exists
            // keep the summary card instead.
            if (uiState.isLoading && !uiState.hasAnyData) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }

            // The summary card is chosen by mode: LiveSummaryRow for live, DaySummaryRow for a
            // day.
            if (uiState.hasAnyData) {
                Card(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.md).fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                ) {
                    when (uiState.mode) {
                        HistoryMode.Live -> LiveSummaryRow(uiState)
                        is HistoryMode.Day -> DaySummaryRow(uiState)
                    }
                }
            }

            // The hint card shows only when there is no data and no load in progress. Loading with
            // no data shows just the spinner, so at most one bottom card is visible at a time.
            if (!uiState.hasAnyData && !uiState.isLoading) {
                Card(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.md).fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                ) {
                    Text(
                        text = "Lokatsiya yoki boshqa muhim signal yuborilgach, xarita avtomatik ochiladi.",
                        modifier = Modifier.padding(Spacing.md),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The error card sits at the top, apart from the bottom cards, so it can appear
            // together with data, the spinner or the hint.
            uiState.errorMessage?.let { message ->
                Card(
                    modifier = Modifier.align(Alignment.TopCenter).padding(Spacing.md).fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(Spacing.md),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Bottom card content for live mode: the relative age of the latest fix on the left and a
 * freshness pill on the right.
 */
@Composable
private fun LiveSummaryRow(state: LocationMapUiState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Oxirgi ma'lum joylashuv", style = MaterialTheme.typography.titleSmall)
            Text(
                text = state.latestCapturedAt?.let { "Yangilandi: ${TimeUtils.relativeTime(it)}" } ?: "Vaqt noma'lum",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The capture time and a threshold of 15 go to TimeUtils.isRecentlyOnline; a true result
        // gives the success-toned "Yangi" pill and a false one the warning-toned "Eskirgan".
        val lastOnline = TimeUtils.isRecentlyOnline(state.latestCapturedAt, 15)
        StatusPill(
            text = if (lastOnline) "Yangi" else "Eskirgan",
            tone = if (lastOnline) PillTone.Success else PillTone.Warning,
        )
    }
}

/**
 * Bottom card content for a day: the count of history points, plus a stop-count pill that is left
 * out when the day has no stops.
 */
@Composable
private fun DaySummaryRow(state: LocationMapUiState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Kunlik tarix", style = MaterialTheme.typography.titleSmall)
            Text(
                text = "${state.historyPoints.size} ta nuqta • Nuqtani bosib vaqtini ko'ring",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (state.stops.isNotEmpty()) {
            StatusPill(text = "${state.stops.size} to'xtash", tone = PillTone.Warning)
        }
    }
}

/**
 * Bottom sheet listing live mode first, then each available date in the given order, with the
 * current mode highlighted by the primaryContainer background.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistoryPickerSheet(
    availableDates: List<String>,
    currentMode: HistoryMode,
    onSelectLive: () -> Unit,
    onSelectDay: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.padding(bottom = Spacing.lg)) {
            Text(
                "Tarixni tanlash",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            )
            ListItem(
                headlineContent = { Text("Jonli", fontWeight = FontWeight.SemiBold) },
                supportingContent = { Text("Oxirgi ma'lum joylashuv") },
                leadingContent = { Icon(Icons.Default.MyLocation, null) },
                colors = ListItemDefaults.colors(
                    containerColor = if (currentMode is HistoryMode.Live) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface,
                ),
                modifier = Modifier.clickable(onClick = onSelectLive),
            )
            // With no dates, only the live row and a notice are shown, so live mode can always be
            // chosen.
            if (availableDates.isEmpty()) {
                Text(
                    "Hali kunlik tarix yo'q",
                    modifier = Modifier.padding(Spacing.lg),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The fixed 320 dp height caps the list, so a long list of dates scrolls inside
                // the sheet instead of growing it.
                LazyColumn(modifier = Modifier.height(320.dp)) {
                    items(availableDates) { date ->
                        val isSelected = (currentMode as? HistoryMode.Day)?.date == date
                        ListItem(
                            headlineContent = {
                                Text(formatDateLabel(date), fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
                            },
                            leadingContent = { Icon(Icons.Default.DateRange, null) },
                            colors = ListItemDefaults.colors(
                                containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surface,
                            ),
                            modifier = Modifier.clickable { onSelectDay(date) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the exact time of the tapped point, the stop it belongs to if any, and its optional
 * accuracy and battery readings.
 */
@Composable
private fun PointInspectorDialog(
    point: TimedLocationPoint,
    stop: LocationStop?,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Yopish") } },
        title = { Text("Joylashuv nuqtasi") },
        text = {
            Column {
                Text(
                    text = formatExactTime(point.capturedAt),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(Spacing.xs))
                // The stop block appears only when the view model matched the point to a stop; it
                // gives the stop's duration and its formatted start and end times.
                if (stop != null) {
                    Text(
                        text = "Bu yerda taxminan ${stop.durationMinutes()} daqiqa bo'lgan",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "${formatExactTime(stop.startCapturedAt)} — ${formatExactTime(stop.endCapturedAt)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(Spacing.xs))
                }
                // Accuracy is truncated by toInt, so 12.9 is shown as "~12 m"; the line is left
                // out when accuracy is null.
                point.accuracy?.let {
                    Text(
                        text = "Aniqlik: ~${it.toInt()} m",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Battery is printed as-is with a percent sign and left out when null.
                point.batteryLevel?.let {
                    Text(
                        text = "Batareya: $it%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** ISO sana -> "Bugun" / "Kecha" / kun va oy */
private fun formatDateLabel(date: String): String {
    // "Today" is taken in the Tashkent zone, so the labels match that calendar even when the phone
    // uses another zone.
    val today = LocalDate.now(TASHKENT_ZONE)
    // LocalDate.parse accepts only ISO dates such as year-month-day.
    val parsed = try {
        LocalDate.parse(date)
    } catch (e: Exception) {
        // Unparsable input is shown unchanged instead of failing, so a bad date still gets a row
        // label.
        return date
    }
    // LocalDate compares by value: a date one day before today gives "Kecha", and a date two days
    // back falls through to TimeUtils.dayMonth.
    return when (parsed) {
        today -> "Bugun"
        today.minusDays(1) -> "Kecha"
        else -> TimeUtils.dayMonth(parsed)
    }
}

/**
 * Formats an instant string as clock time, a comma, then day and month, both taken from TimeUtils.
 */
private fun formatExactTime(isoInstant: String): String {
    // Text that TimeUtils cannot parse as an instant is returned unchanged, so the dialog shows
    // the raw value.
    if (TimeUtils.parseInstantOrNull(isoInstant) == null) return isoInstant
    // If the Tashkent conversion yields null, orEmpty turns the date part into an empty string
    // while the clock part is kept.
    return "${TimeUtils.clock(isoInstant)}, ${TimeUtils.toTashkent(isoInstant)?.toLocalDate()?.let(TimeUtils::dayMonth).orEmpty()}"
}
