/*
 * Renders the parent's device list: a collapsing top bar with an alerts button and a profile menu,
 * a floating enroll button, and a pull-to-refresh body that picks one of four views (loading,
 * error, empty, list) from DeviceListViewModel's uiState. Data flows one way: uiState is collected
 * once and read through a delegated value, while user actions either call back into the view model
 * (refresh, logout, changePassword, consumeSnack) or go out through the navigation lambdas.
 * Polling is paired with the screen's start and stop callbacks. Logout is not navigated inline but
 * observed through state.loggedOut. FamilyStatRow builds the summary tiles, DeviceCard builds each
 * row, and greeting derives the subtitle.
 */
package uz.family.parentapp.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.network.model.DeviceDto
import uz.family.parentapp.ui.components.ChangePasswordDialog
import uz.family.parentapp.ui.components.ConfirmDialog
import uz.family.parentapp.ui.components.DeviceAvatar
import uz.family.parentapp.ui.components.EmptyStateCard
import uz.family.parentapp.ui.components.ErrorCard
import uz.family.parentapp.ui.components.MetricTile
import uz.family.parentapp.ui.components.OfflineBanner
import uz.family.parentapp.ui.components.OnStartStopEffect
import uz.family.parentapp.ui.components.PillTone
import uz.family.parentapp.ui.components.SnackbarMessageEffect
import uz.family.parentapp.ui.components.StatusPill
import uz.family.parentapp.ui.theme.Spacing
import uz.family.parentapp.util.TimeUtils

/**
 * The viewModel parameter defaults to one obtained from viewModelFactory, so a caller can pass its
 * own instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceListScreen(
    viewModelFactory: AppViewModelFactory,
    onEnrollClick: () -> Unit,
    onDeviceClick: (String) -> Unit,
    onAlertsClick: () -> Unit,
    onLogout: () -> Unit = {},
    viewModel: DeviceListViewModel = viewModel(factory = viewModelFactory),
) {
    // The State object is kept alongside the delegated value so it can be handed to
    // DeviceListAlertsIcon and DeviceListProfileMenuIcon as a State rather than as an already-read
    // value.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    // This behavior only takes effect because the Scaffold wires its nestedScrollConnection in and
    // the LargeTopAppBar receives the same instance.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // startPolling and stopPolling are paired through the two callbacks of OnStartStopEffect, so
    // every start has a matching stop.
    OnStartStopEffect(onStart = { viewModel.startPolling() }, onStop = { viewModel.stopPolling() })

    // Leave the screen once logged out.
    LaunchedEffect(state.loggedOut) {
        // The effect restarts whenever loggedOut changes, but onLogout is called only when the
        // flag has become true, not when it changes back to false.
        if (state.loggedOut) onLogout()
    }

    // Each flag is held both as a MutableState object and as a delegated var.
    // DeviceListProfileMenuItems takes the three MutableState objects themselves so it can change
    // them, while this function reads and writes them through the vars.
    val profileMenuState = remember { mutableStateOf(false) }
    var showProfileMenu by profileMenuState
    val confirmLogoutState = remember { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    val changePasswordState = remember { mutableStateOf(false) }
    var showChangePassword by changePasswordState

    // SnackbarMessageEffect gets the host and state.snackMessage, and consumeSnack is passed as
    // its onConsumed callback so the view model learns the message was handled.
    val snackbarHostState = remember { SnackbarHostState() }
    SnackbarMessageEffect(
        hostState = snackbarHostState,
        message = state.snackMessage,
        onConsumed = { viewModel.consumeSnack() }
    )

    // The dialog flag is cleared before logout is called, so the dialog closes at once; leaving
    // the screen happens later, through the loggedOut effect.
    if (confirmLogout) {
        ConfirmDialog(
            title = "Chiqish",
            message = "Hisobdan chiqasizmi? Ogohlantirishlar bu telefonga kelmay qoladi.",
            confirmText = "Chiqish",
            onConfirm = { confirmLogout = false; viewModel.logout() },
            onDismiss = { confirmLogout = false },
        )
    }

    // While the request runs, busy mirrors state.passwordChanging. The dialog is hidden either by
    // the trailing lambda passed to changePassword or by dismissal.
    if (showChangePassword) {
        ChangePasswordDialog(
            busy = state.passwordChanging,
            onConfirm = { cur, new ->
                viewModel.changePassword(cur, new) { showChangePassword = false }
            },
            onDismiss = { showChangePassword = false },
        )
    }

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = {
                    Column {
                        // The first line is fixed text; greeting supplies the second line under
                        // it.
                        Text("Farzand Boshqaruvi", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            text = greeting(state.userName),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                actions = {
                    // Unread alert badge.
                    IconButton(onClick = onAlertsClick) {
                        DeviceListAlertsIcon(uiState)
                    }
                    // Profile / account menu.
                    Box {
                        IconButton(onClick = { showProfileMenu = true }) {
                            DeviceListProfileMenuIcon(uiState)
                        }
                        DropdownMenu(
                            expanded = showProfileMenu,
                            onDismissRequest = { showProfileMenu = false },
                        ) {
                            // The name row appears only when userName is non-null. It is disabled
                            // with an empty onClick, so it acts as a header, followed by a
                            // divider.
                            state.userName?.let {
                                DropdownMenuItem(
                                    text = { Text(it, fontWeight = FontWeight.SemiBold) },
                                    onClick = {},
                                    enabled = false,
                                )
                                HorizontalDivider(Modifier.padding(vertical = Spacing.xxs))
                            }
                            // The remaining items receive the menu, password and logout flags as
                            // the same MutableState objects that are read above.
                            DeviceListProfileMenuItems(profileMenuState, changePasswordState, confirmLogoutState)
                        }
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Qurilma qo'shish") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = onEnrollClick,
            )
        },
    ) { paddingValues ->
        Column(Modifier.padding(paddingValues)) {
            // The banner shows only when devices are already listed; with an empty list, the error
            // or empty branches below fill the screen instead.
            OfflineBanner(isOffline = state.isOffline && state.devices.isNotEmpty())

            PullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = { viewModel.refresh() },
            ) {
                // Branch order matters: the spinner wins only while the list is empty, then the
                // full-screen error, then the empty card. Once any device is present, the list is
                // shown even while loading or after an error. Example: isLoading=true with 3
                // devices skips straight to the list.
                when {
                    state.isLoading && state.devices.isEmpty() ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }

                    state.errorMessage != null && state.devices.isEmpty() ->
                        Box(
                            Modifier.fillMaxSize().padding(Spacing.xxl),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The non-null assertion holds because this branch is only entered
                            // when errorMessage is not null.
                            ErrorCard(message = state.errorMessage!!, onRetry = { viewModel.refresh() })
                        }

                    // Reached only when the list is empty, not loading, and errorMessage is null.
                    state.devices.isEmpty() ->
                        Box(
                            Modifier.fillMaxSize().padding(Spacing.xxl),
                            contentAlignment = Alignment.Center,
                        ) {
                            EmptyStateCard(
                                title = "Hozircha qurilma yo'q",
                                description = "Ota-ona profilini ulash uchun bolaning telefoniga mercury-child ilovasini o'rnating",
                                actionLabel = "Qurilma qo'shish",
                                onAction = onEnrollClick,
                            )
                        }

                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(Spacing.md),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        // onlineCount uses the same TimeUtils.isRecentlyOnline test as DeviceCard,
                        // so the tile and the per-card pills agree.
                        item {
                            FamilyStatRow(
                                deviceCount = state.devices.size,
                                onlineCount = state.devices.count { TimeUtils.isRecentlyOnline(it.lastSeenAt) },
                                unreadAlertCount = state.unreadAlertCount,
                                onAlertsClick = onAlertsClick,
                            )
                        }
                        // With devices present, an error does not hide the list; it is shown as a
                        // card between the stats row and the devices.
                        state.errorMessage?.let { msg ->
                            item { ErrorCard(message = msg, onRetry = { viewModel.refresh() }) }
                        }
                        // Items are keyed by device id so each row keeps its identity across
                        // refreshes. LazyColumn requires these keys to be unique within the list.
                        items(state.devices, key = { it.id }) { dto ->
                            DeviceCard(dto = dto, onClick = { onDeviceClick(dto.id) })
                        }
                        // Clearance for the FAB so the last card isn't hidden behind it.
                        item { Spacer(Modifier.height(Spacing.xxxxl)) }
                    }
                }
            }
        }
    }
}

/** Friendly header greeting from the logged-in user's name (or a generic fallback). */
private fun greeting(name: String?): String {
    // Takes the first space-separated word of the trimmed name. Example: "  Ab Cd " yields "Ab". A
    // null, empty or blank name yields null and the fallback. Only spaces split words, not tabs.
    val first = name?.trim()?.substringBefore(" ")?.takeIf { it.isNotBlank() }
    // The fallback is the same text as the top bar title, so with no usable name both lines read
    // alike.
    return if (first != null) "Salom, $first" else "Farzand Boshqaruvi"
}

/** Devices / Online / Alerts counts at a glance. */
@Composable
internal fun FamilyStatRow(
    deviceCount: Int,
    onlineCount: Int,
    unreadAlertCount: Int,
    onAlertsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The three tiles share the width equally through weight(1f), and only the alerts tile gets an
    // onClick.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        MetricTile(
            icon = Icons.Filled.DevicesOther,
            value = deviceCount.toString(),
            label = "Qurilmalar",
            modifier = Modifier.weight(1f),
        )
        // The online tile reuses the devices icon and is set apart only by its tertiary colours.
        MetricTile(
            icon = Icons.Filled.DevicesOther,
            value = onlineCount.toString(),
            label = "Onlayn",
            modifier = Modifier.weight(1f),
            accentColor = MaterialTheme.colorScheme.tertiary,
            accentBackground = MaterialTheme.colorScheme.tertiaryContainer,
        )
        MetricTile(
            icon = Icons.Filled.Notifications,
            value = unreadAlertCount.toString(),
            label = "Ogohlantirish",
            modifier = Modifier.weight(1f),
            accentColor = MaterialTheme.colorScheme.error,
            accentBackground = MaterialTheme.colorScheme.errorContainer,
            onClick = onAlertsClick,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeviceCard(dto: DeviceDto, onClick: () -> Unit) {
    // Computed once and used by both the avatar and the status pill, so the two always agree.
    val online = TimeUtils.isRecentlyOnline(dto.lastSeenAt)
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceAvatar(name = dto.name, isOnline = online)
            Column(Modifier.padding(start = Spacing.md).weight(1f)) {
                Text(
                    text = dto.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Joins whichever of model and osVersion are non-null with a bullet. Example: "M1"
                // and "14" give "M1 • 14". With both null, or one null and the other blank, the
                // string is blank and the line is skipped.
                val sub = listOfNotNull(dto.model, dto.osVersion).joinToString(" • ")
                if (sub.isNotBlank()) {
                    Text(
                        text = sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(
                    Modifier.padding(top = Spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An online device shows a fixed label; otherwise the pill shows a relative
                    // time built from lastSeenAt.
                    StatusPill(
                        text = if (online) "Onlayn" else TimeUtils.relativeTime(dto.lastSeenAt),
                        tone = if (online) PillTone.Success else PillTone.Neutral,
                    )
                    // The battery pill appears only when a level is present. The threshold is
                    // inclusive: 15 gets the warning tone and 16 stays neutral.
                    dto.latestBatteryLevel?.let { lvl ->
                        StatusPill("🔋 $lvl%", tone = if (lvl <= 15) PillTone.Warning else PillTone.Neutral)
                    }
                    // A danger-toned pill is added whenever deviceOwnerConfirmed is false.
                    if (!dto.deviceOwnerConfirmed) {
                        StatusPill("Diqqat", tone = PillTone.Danger)
                    }
                }
            }
            // The chevron is decorative, so it has no content description; the whole card is the
            // click target.
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
