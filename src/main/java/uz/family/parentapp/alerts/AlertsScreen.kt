/*
 * Shows the parent's alerts as a pull-to-refresh list driven by AlertsViewModel's uiState. The top
 * bar action marks every alert read. Pulling down reloads with the refreshing indicator, while the
 * retry buttons reload without it. The body picks one view in order: loading placeholders, a
 * full-screen error when no alerts are held, an empty state, or the list with any error shown as a
 * card above it. Each row takes its weight and background from the alert's read time and its icon
 * and colours from the alert's type.
 */
package uz.family.parentapp.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.network.model.AlertDto
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.EmptyState
import uz.family.parentapp.ui.components.ErrorCard
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.theme.Spacing
import uz.family.parentapp.ui.theme.extendedColors
import uz.family.parentapp.util.TimeUtils

/**
 * The opt-in is needed because PullToRefreshBox is experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsScreen(
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    viewModel: AlertsViewModel = viewModel(factory = viewModelFactory),
) {
    // Collecting the flow as Compose state makes every new state recompose the screen.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            AppTopBar(
                title = "Ogohlantirishlar",
                onBack = onBack,
                actions = {
                    IconButton(onClick = { viewModel.markAllRead() }) {
                        Icon(Icons.Filled.DoneAll, contentDescription = "Hammasini o'qilgan deb belgilash")
                    }
                },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { viewModel.loadAlerts(isPullToRefresh = true) },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The branches are checked top to bottom. Loading wins over an error, and an error
            // takes the whole screen only when the alert list is empty.
            when {
                uiState.isLoading -> LazyColumn(Modifier.fillMaxSize()) {
                    // Six placeholder rows from AlertsPlaceholder.loadingRow stand in for the list
                    // while a load with isLoading set runs.
                    items(count = 6, itemContent = AlertsPlaceholder.loadingRow)
                }
                // With no alerts to keep, an error fills the screen; otherwise it sits above the list.
                uiState.errorMessage != null && uiState.alerts.isEmpty() ->
                    ErrorState(message = uiState.errorMessage ?: "", onRetry = { viewModel.loadAlerts() })
                // Inside a list so that pulling down still refreshes the empty screen.
                uiState.alerts.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    // fillParentMaxSize makes the empty state take the list's full visible height
                    // rather than its own height.
                    item {
                        EmptyState(
                            icon = Icons.Filled.NotificationsNone,
                            title = "Ogohlantirishlar yo'q",
                            description = "Bola qurilmalaridan kelgan ogohlantirishlar shu yerda ko'rinadi.",
                            modifier = Modifier.fillParentMaxSize(),
                        )
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // When a reload fails but older alerts are still held, the message is shown as
                    // a card at the top and the alerts stay visible under it.
                    uiState.errorMessage?.let { msg ->
                        item { ErrorCard(message = msg, onRetry = { viewModel.loadAlerts() }, modifier = Modifier.padding(Spacing.md)) }
                    }
                    // Rows are keyed by alert id, so they keep their identity when alerts are
                    // reloaded or change read status. The ids must be unique, because LazyColumn
                    // throws on duplicate keys.
                    items(uiState.alerts, key = { it.id }) { alert ->
                        AlertRow(alert)
                        // A divider follows every row, including the last one.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Shows one alert as a list item: a round tinted icon, the device name or a fallback, the message,
 * and the time relative to now.
 */
@Composable
private fun AlertRow(alert: AlertDto) {
    // An alert counts as unread when readAt is null or blank. An unread alert gets a bold device
    // name and the secondary container background.
    val unread = alert.readAt.isNullOrBlank()
    // This runs during composition because alertVisual reads theme colours, which are only
    // available there.
    val visual = alertVisual(alert.type)
    ListItem(
        leadingContent = {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(visual.tintContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative and the row's text carries the meaning, so it has no
                // content description.
                Icon(visual.icon, contentDescription = null, tint = visual.tint)
            }
        },
        headlineContent = {
            Text(alert.deviceName ?: "Qurilma", fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal)
        },
        supportingContent = { Text(alert.message) },
        trailingContent = { Text(TimeUtils.relativeTime(alert.occurredAt), style = MaterialTheme.typography.labelSmall) },
        // Unread alerts sit on a tinted container so they stand apart from read ones.
        colors = ListItemDefaults.colors(
            containerColor = if (unread) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        ),
    )
}

/** Icon and colours for an alert type; unknown types get a plain bell. */
@Composable
private fun alertVisual(type: String): AlertVisual = when (type) {
    "GEOFENCE_ENTER", "GEOFENCE_EXIT" ->
        AlertVisual(Icons.Filled.Place, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)
    "LOW_BATTERY" ->
        AlertVisual(Icons.Filled.BatteryAlert, MaterialTheme.extendedColors.warning, MaterialTheme.extendedColors.warningContainer)
    "SOS" ->
        AlertVisual(Icons.Filled.Warning, MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.errorContainer)
    else ->
        AlertVisual(Icons.Filled.Notifications, MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.tertiaryContainer)
}
