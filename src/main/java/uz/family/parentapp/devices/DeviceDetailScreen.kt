/*
 * Shows the detail page for one monitored device. DeviceDetailScreen starts a load for the given
 * id, collects the state of DeviceDetailViewModel and picks a loading, error, not-found or content
 * view. DeviceDetailContent draws the header, warnings, today's metrics and a grid of tiles that
 * pass the id to the navigation callbacks. The rename and remove dialogs are driven by boolean
 * MutableState holders that are also handed to the top-bar actions. Confirming either dialog calls
 * the view model and clears its flag, and after a removal the isRemoved flag sends the user back.
 */
package uz.family.parentapp.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.ConfirmDialog
import uz.family.parentapp.ui.components.DeviceAvatar
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.components.EmptyState
import uz.family.parentapp.ui.components.FeatureTile
import uz.family.parentapp.ui.components.FullScreenLoading
import uz.family.parentapp.ui.components.MetricTile
import uz.family.parentapp.ui.components.PillTone
import uz.family.parentapp.ui.components.RenameDeviceDialog
import uz.family.parentapp.ui.components.SectionHeader
import uz.family.parentapp.ui.components.SnackbarMessageEffect
import uz.family.parentapp.ui.components.StatusPill
import uz.family.parentapp.ui.theme.Spacing
import uz.family.parentapp.ui.theme.extendedColors
import uz.family.parentapp.util.TimeUtils

/**
 * The view model defaults to one built by viewModelFactory, so a caller may pass its own instance
 * instead. Every navigation callback receives this screen's deviceId rather than an id read from
 * the loaded device.
 */
@Composable
fun DeviceDetailScreen(
    deviceId: String,
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    onLocationClick: (String) -> Unit,
    onGeofenceClick: (String) -> Unit,
    onAppsClick: (String) -> Unit,
    onBedtimeClick: (String) -> Unit,
    onRemoteControlClick: (String) -> Unit,
    onCallLogsClick: (String) -> Unit,
    viewModel: DeviceDetailViewModel = viewModel(factory = viewModelFactory),
) {
    // collectAsState recomposes the screen on each new state, and every branch below reads this
    // one snapshot, so dialogs, title and body always agree on the device shown.
    val uiState by viewModel.uiState.collectAsState()
    // The flags are kept as MutableState objects, not only as delegated vars, because the objects
    // themselves go to DeviceDetailBoxContent in the top bar. A write through those objects and a
    // write through showRenameDialog or showRemoveDialog change the same state.
    val menuExpanded = remember { mutableStateOf(false) }
    val renameDialogState = remember { mutableStateOf(false) }
    var showRenameDialog by renameDialogState
    val removeDialogState = remember { mutableStateOf(false) }
    var showRemoveDialog by removeDialogState

    // Keyed on deviceId, so the load runs when the screen enters composition and again only when a
    // different id arrives, not on ordinary recompositions.
    LaunchedEffect(deviceId) { viewModel.load(deviceId) }
    // Qurilma olib tashlangach ro'yxatga qaytamiz.
    LaunchedEffect(uiState.isRemoved) {
        // The effect restarts each time isRemoved changes, and this check stops the initial false
        // value from navigating away; only the switch to true calls onBack.
        if (uiState.isRemoved) onBack()
    }

    // Remembered so the same host, and its queue of shown snackbars, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Receives the current snackMessage together with a reference to consumeSnack, so the message
    // can be cleared in the view model once it has been handled.
    SnackbarMessageEffect(snackbarHostState, uiState.snackMessage, viewModel::consumeSnack)

    // The rename dialog needs the current name, so it is offered only once a device is loaded; if
    // the flag is set while device is null, nothing shows until the device arrives.
    uiState.device?.let { device ->
        if (showRenameDialog) {
            // Confirm sends the new name with the screen's deviceId and then closes the dialog;
            // dismiss only closes it and changes nothing.
            RenameDeviceDialog(
                currentName = device.name,
                onDismiss = { showRenameDialog = false },
                onConfirm = { newName ->
                    viewModel.renameDevice(deviceId, newName)
                    showRenameDialog = false
                },
            )
        }
    }
    // Confirming only starts removeDevice and closes the dialog; leaving the screen happens later
    // through the isRemoved effect above, not from this callback.
    if (showRemoveDialog) {
        ConfirmDialog(
            title = "Qurilmani olib tashlash",
            message = "\"${uiState.device?.name}\" ro'yxatdan butunlay olib tashlanadi: " +
                "joylashuv tarixi, skrinshotlar va hududlari ham o'chadi. " +
                "Telefon internetda bo'lsa, undagi ilova himoyani o'chirib, qurilmani bo'shatadi. " +
                "Bu amalni bekor qilib bo'lmaydi.",
            confirmText = "Olib tashlash",
            onConfirm = {
                viewModel.removeDevice(deviceId)
                showRemoveDialog = false
            },
            onDismiss = { showRemoveDialog = false },
            destructive = true,
        )
    }

    // The top-bar title falls back to "Qurilma" until a device name is known.
    Scaffold(
        topBar = {
            AppTopBar(
                title = uiState.device?.name ?: "Qurilma",
                onBack = onBack,
                actions = {
                    DeviceDetailBoxContent(menuExpanded, renameDialogState, removeDialogState)()
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when {
            // Branch order matters. The spinner shows only while no device is held yet, so a
            // reload with a device already present keeps the content visible. If the device is
            // null, nothing is loading, there is no error and notFound is false, no branch matches
            // and the body stays empty.
            uiState.isLoading && uiState.device == null -> FullScreenLoading(Modifier.padding(padding))
            // The error view is chosen only when there is no device to show; a failed refresh with
            // a device already loaded keeps the content. Retry repeats the same load with the same
            // id.
            uiState.device == null && uiState.errorMessage != null ->
                ErrorState(
                    message = uiState.errorMessage ?: "",
                    onRetry = { viewModel.load(deviceId) },
                    modifier = Modifier.padding(padding),
                )
            // Checked after the error branch, so when there is no device, an error message takes
            // priority over the not-found view; its "Orqaga" action reuses onBack.
            uiState.notFound ->
                EmptyState(
                    icon = Icons.Default.DevicesOther,
                    title = "Qurilma topilmadi",
                    description = "Bu qurilma olib tashlangan bo'lishi mumkin.",
                    actionLabel = "Orqaga",
                    onAction = onBack,
                    modifier = Modifier.padding(padding),
                )
            // Receives the whole uiState, because the content reads the device, health warnings
            // and metric fields from it.
            uiState.device != null ->
                DeviceDetailContent(
                    uiState = uiState,
                    modifier = Modifier.padding(padding),
                    onLocationClick = onLocationClick,
                    onGeofenceClick = onGeofenceClick,
                    onAppsClick = onAppsClick,
                    onBedtimeClick = onBedtimeClick,
                    onRemoteControlClick = onRemoteControlClick,
                    onCallLogsClick = onCallLogsClick,
                    deviceId = deviceId,
                )
        }
    }
}

/**
 * Lays out the loaded device as one vertically scrolling column: a header with avatar, name, model
 * line and status pills; the owner and health warnings; three metric tiles; then three rows of two
 * feature tiles each.
 */
@Composable
private fun DeviceDetailContent(
    deviceId: String,
    uiState: DeviceDetailUiState,
    modifier: Modifier = Modifier,
    onLocationClick: (String) -> Unit,
    onGeofenceClick: (String) -> Unit,
    onAppsClick: (String) -> Unit,
    onBedtimeClick: (String) -> Unit,
    onRemoteControlClick: (String) -> Unit,
    onCallLogsClick: (String) -> Unit,
) {
    // Ends drawing at once if device is null, which gives a non-null local for the rest of the
    // layout even though the caller only reaches here with a device.
    val device = uiState.device ?: return
    // This one flag drives the avatar's online indicator, the Onlayn/Oflayn pill and whether the
    // last-activity line is shown, so all three stay consistent.
    val isOnline = TimeUtils.isRecentlyOnline(device.lastSeenAt)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.md, vertical = Spacing.md),
    ) {
        // Header — avatar + nom + meta
        Row(verticalAlignment = Alignment.CenterVertically) {
            DeviceAvatar(
                name = device.name,
                size = 64.dp,
                isOnline = isOnline,
            )
            Column(
                modifier = Modifier
                    .padding(start = Spacing.md)
                    .weight(1f),
            ) {
                Text(device.name, style = MaterialTheme.typography.headlineSmall)
                // listOfNotNull drops missing parts before joining. With both values present they
                // are joined by " • "; with one null only the other shows; with both null the
                // string is empty and the line is skipped.
                val subtitle = listOfNotNull(device.model, device.osVersion).joinToString(" • ")
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Status pill row
                Row(
                    modifier = Modifier.padding(top = Spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    StatusPill(
                        text = if (isOnline) "Onlayn" else "Oflayn",
                        tone = if (isOnline) PillTone.Success else PillTone.Neutral,
                    )
                    // The battery pill appears only when a level is known. For example, 15 gives
                    // the Warning tone and 16 gives Neutral, because the test is battery <= 15.
                    device.latestBatteryLevel?.let { battery ->
                        StatusPill(
                            text = "$battery%",
                            tone = if (battery <= 15) PillTone.Warning else PillTone.Neutral,
                        )
                    }
                }
            }
        }

        // The last-seen time is shown only when offline; when online, the pill already says so.
        if (!isOnline) {
            Text(
                text = "Oxirgi faollik: ${TimeUtils.relativeTime(device.lastSeenAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = Spacing.sm),
            )
        }

        // Device Owner warning
        if (!device.deviceOwnerConfirmed) {
            // A full-width error-coloured banner shown whenever deviceOwnerConfirmed is false. The
            // background is applied between the two paddings, so the outer top padding stays
            // outside the rounded box and the inner padding sits inside it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.md)
                    .background(
                        MaterialTheme.colorScheme.errorContainer,
                        RoundedCornerShape(16.dp),
                    )
                    .padding(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.WarningAmber,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
                Text(
                    text = "Device Owner tasdiqlanmagan -- ba'zi cheklovlar ishlamasligi mumkin",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = Spacing.sm),
                )
            }
        }

        // Qurilmadagi muammolar ro'yxati
        if (uiState.healthWarnings.isNotEmpty()) {
            // The box appears only when the list has entries. Each warning becomes its own bullet
            // line, in list order, under one heading.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.md)
                    .background(
                        MaterialTheme.colorScheme.errorContainer,
                        RoundedCornerShape(16.dp),
                    )
                    .padding(Spacing.md),
            ) {
                Text(
                    text = "Qurilmadagi muammolar",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                uiState.healthWarnings.forEach { warning ->
                    Text(
                        text = "\u2022 $warning",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        }

        // Today's metric row — three MetricTile.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // A null minute count shows a dash. Otherwise formatMinutes is used; for example, 135
            // minutes becomes "2s 15d".
            MetricTile(
                icon = Icons.Default.Timer,
                value = uiState.screenTimeTodayMinutes?.let { formatMinutes(it) } ?: "—",
                label = "Bugungi ekran vaqti",
                modifier = Modifier.weight(1f),
            )
            // A null count shows a dash, while zero is shown as "0", so "none set" and "not known"
            // look different.
            MetricTile(
                icon = Icons.Default.Shield,
                value = uiState.geofenceCount?.toString() ?: "—",
                label = "Geofence",
                modifier = Modifier.weight(1f),
                accentColor = MaterialTheme.colorScheme.tertiary,
                accentBackground = MaterialTheme.colorScheme.tertiaryContainer,
            )
            MetricTile(
                icon = Icons.Default.Bedtime,
                value = when (uiState.bedtimeEnabled) {
                    true -> "Yoqilgan"
                    false -> "O'chirilgan"
                    null -> "—"
                },
                label = "Uyqu vaqti",
                modifier = Modifier.weight(1f),
                accentColor = MaterialTheme.extendedColors.info,
                accentBackground = MaterialTheme.extendedColors.infoContainer,
            )
        }

        // Boshqaruv FeatureTile grid
        SectionHeader(
            title = "Boshqaruv",
            modifier = Modifier.padding(top = Spacing.xl, bottom = Spacing.sm),
        )
        // The tiles go two to a row, each with weight(1f), so they split the width left after the
        // spacing equally whatever their text length.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            FeatureTile(
                icon = Icons.Default.LocationOn,
                title = "Joylashuv",
                description = "Xarita va tarix",
                onClick = { onLocationClick(deviceId) },
                modifier = Modifier.weight(1f),
            )
            // The description uses the count when known: 3 gives "3 ta hudud", 0 gives "0 ta
            // hudud", and null falls back to "Sozlash".
            FeatureTile(
                icon = Icons.Default.Shield,
                title = "Geofence",
                description = uiState.geofenceCount?.let { "$it ta hudud" } ?: "Sozlash",
                onClick = { onGeofenceClick(deviceId) },
                modifier = Modifier.weight(1f),
                accentColor = MaterialTheme.colorScheme.tertiary,
                accentBackground = MaterialTheme.colorScheme.tertiaryContainer,
            )
        }
        // The vertical gap between rows equals the horizontal gap inside them (Spacing.sm), so the
        // tiles form an even grid.
        Spacer(modifier = Modifier.height(Spacing.sm))
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            FeatureTile(
                icon = Icons.Default.Apps,
                title = "Ilovalar",
                description = "Cheklov va limit",
                onClick = { onAppsClick(deviceId) },
                modifier = Modifier.weight(1f),
                accentColor = MaterialTheme.extendedColors.info,
                accentBackground = MaterialTheme.extendedColors.infoContainer,
            )
            FeatureTile(
                icon = Icons.Default.Bedtime,
                title = "Uyqu vaqti",
                description = "Jadval sozlash",
                onClick = { onBedtimeClick(deviceId) },
                modifier = Modifier.weight(1f),
                accentColor = MaterialTheme.colorScheme.secondary,
                accentBackground = MaterialTheme.colorScheme.secondaryContainer,
            )
        }
        Spacer(modifier = Modifier.height(Spacing.sm))
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            FeatureTile(
                icon = Icons.Default.SettingsRemote,
                title = "Masofaviy boshqaruv",
                description = "Kamera, ovoz, ekran",
                onClick = { onRemoteControlClick(deviceId) },
                modifier = Modifier.weight(1f),
                accentColor = MaterialTheme.extendedColors.warning,
                accentBackground = MaterialTheme.extendedColors.warningContainer,
            )
            FeatureTile(
                icon = Icons.Default.Call,
                title = "Qo'ng'iroqlar",
                description = "Tarix va kontaktlar",
                onClick = { onCallLogsClick(deviceId) },
                modifier = Modifier.weight(1f),
            )
        }
        // Leaves space below the last row so it can be scrolled clear of the bottom edge.
        Spacer(modifier = Modifier.height(Spacing.xl))
    }
}

/** "90 (1s 30d)" kabi formatlash. */
private fun formatMinutes(totalMinutes: Int): String {
    // Integer division and remainder split the count. For example, 45 gives h 0 and m 45, so
    // "45d"; 125 gives h 2 and m 5, so "2s 5d".
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    return buildString {
        // The hours part is left out when it is zero, but minutes are always appended, so 120
        // becomes "2s 0d" and 0 becomes "0d".
        if (h > 0) {
            append(h)
            append("s ")
        }
        append(m)
        append("d")
    }
}
