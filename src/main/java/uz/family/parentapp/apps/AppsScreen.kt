/*
 * Lists one device's installed apps and lets the parent block each app or set a daily minute limit
 * for it, with the data held in AppsViewModel. AppsScreen collects the model's uiState, asks it to
 * load for deviceId, filters the rows locally by a search query, and picks one of four views:
 * skeleton, error, empty or list. Each row's callbacks go back to the model along with deviceId
 * and that row's state. AppRow keeps its own expanded flag and draft limit text, and it shows
 * today's usage against the limit as a bar. Snack messages are passed to SnackbarMessageEffect,
 * and consumeSnack is its consumed callback.
 */
package uz.family.parentapp.apps

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.DeviceAvatar
import uz.family.parentapp.ui.components.EmptyState
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.components.PillTone
import uz.family.parentapp.ui.components.SnackbarMessageEffect
import uz.family.parentapp.ui.components.StatusPill
import uz.family.parentapp.ui.theme.Spacing
import uz.family.parentapp.ui.theme.extendedColors

@Composable
fun AppsScreen(deviceId: String, viewModelFactory: AppViewModelFactory, onBack: () -> Unit, model: AppsViewModel = viewModel(factory = viewModelFactory)) {
    val uiState by model.uiState.collectAsState()
    // Keyed on deviceId, so load runs on first composition and again whenever deviceId changes,
    // but not on each recomposition. The refresh button and the retry action call load directly
    // instead.
    LaunchedEffect(deviceId) { model.load(deviceId) }
    // Held with remember, so the query lasts only as long as this composition and is not restored
    // after the composition is recreated.
    var query by remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }
    SnackbarMessageEffect(hostState = snackbarHostState, message = uiState.snackMessage, onConsumed = model::consumeSnack)

    // Recomputed only when rows or query change. A blank or whitespace-only query returns every
    // row. Otherwise the match is a case-insensitive substring of the label, so "tube" matches
    // "YouTube". Package names are not searched.
    val filteredRows = remember(uiState.rows, query) {
        if (query.isBlank()) uiState.rows else uiState.rows.filter { it.label.contains(query, ignoreCase = true) }
    }

    // The subtitle counts rows with a non-null policy across all rows, not only the filtered ones.
    Scaffold(
        topBar = {
            AppTopBar(title = "Ilovalar", subtitle = "${uiState.rows.count { it.policy != null }} ta cheklangan", onBack = onBack, actions = {
                IconButton({ model.load(deviceId) }) { Icon(Icons.Filled.Refresh, null) }
            })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The search field appears only once rows exist, so it never sits above the skeleton,
            // error or empty views.
            if (uiState.rows.isNotEmpty()) {
                OutlinedTextField(
                    query, { query = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm),
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    placeholder = { Text("Ilovalarni qidirish") }, singleLine = true, shape = RoundedCornerShape(16.dp),
                )
            }
            Box(Modifier.fillMaxSize()) {
                // Branch order matters. Loading and error take over only while rows is empty, so a
                // refresh or a failure with rows already loaded keeps the list on screen.
                when {
                    uiState.isLoading && uiState.rows.isEmpty() -> {
                        // Shows three placeholder items keyed "skel-0" to "skel-2", with
                        // AppRowShimmer as their item content.
                        LazyColumn(contentPadding = PaddingValues(Spacing.md), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) { items(3, key = { "skel-$it" }, itemContent = AppRowShimmer) }
                    }
                    uiState.errorMessage != null && uiState.rows.isEmpty() -> {
                        // The elvis is there only for the type. The branch already checked
                        // errorMessage, but a delegated property cannot be smart-cast.
                        ErrorState(message = uiState.errorMessage ?: "", onRetry = { model.load(deviceId) })
                    }
                    uiState.rows.isEmpty() -> {
                        EmptyState(Icons.Filled.Apps, "Ilovalar ro'yxati hali yo'q", "Bola qurilmasi onlayn bo'lganda o'rnatilgan ilovalar ro'yxati avtomatik yuklanadi.")
                    }
                    else -> {
                        // If the query matches nothing, this list is simply empty. The empty-state
                        // view is chosen from the unfiltered rows, so it does not appear in that
                        // case.
                        LazyColumn(contentPadding = PaddingValues(start = Spacing.md, top = Spacing.none, end = Spacing.md, bottom = Spacing.xxl), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            // Keys must be unique, so two rows sharing a packageName would break
                            // the list. The keys also keep each row's expanded and draft state
                            // with its package while filtering changes positions.
                            items(filteredRows, key = { it.packageName }) { state ->
                                AppRow(state = state, onBlockedChange = { model.setBlocked(deviceId, state, it) }, onLimitSave = { model.setDailyLimit(deviceId, state, it) }, onClear = { model.clearPolicy(deviceId, state) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one app card. Tapping the card toggles an editor with a minutes field, a save button that
 * sends the parsed number (or null) and a clear button.
 */
@Composable
internal fun AppRow(state: AppRowState, onBlockedChange: (Boolean) -> Unit, onLimitSave: (Int?) -> Unit, onClear: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // The draft text resets when the package or the saved limit changes, so a save that updates
    // the policy replaces any unsaved edit. No limit gives an empty field.
    var limitText by remember(state.packageName, state.policy?.dailyLimitMinutes) { mutableStateOf(state.policy?.dailyLimitMinutes?.toString().orEmpty()) }
    // The switch and the danger pill both follow effectivelyBlocked, not the policy alone.
    val isBlocked = state.effectivelyBlocked
    Card({ expanded = !expanded }, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(Modifier.padding(Spacing.md)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                DeviceAvatar(name = state.label, size = 40.dp, seed = state.packageName)
                Column(Modifier.weight(1f).padding(start = Spacing.sm)) {
                    Text(state.label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.Top) {
                        // The usage text is skipped when usage is zero.
                        if (state.minutesUsedToday > 0) Text("Bugun: ${state.minutesUsedToday} daqiqa", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

                        // The blocked pill takes precedence over the limit pill. Its text falls
                        // back to "Bloklangan" when blockedUntilLabel is null.
                        if (isBlocked) {
                            StatusPill(state.blockedUntilLabel ?: "Bloklangan", PillTone.Danger)
                        } else if (state.policy?.dailyLimitMinutes != null) {
                            StatusPill("${state.policy.dailyLimitMinutes} daq/kun", PillTone.Info)
                        }
                    }
                }
                // The switch only reports the requested value. Its checked state comes from state,
                // so it changes only when the model delivers an updated row.
                Switch(isBlocked, onBlockedChange)
            }

            // The bar is drawn only for a positive limit, which also rules out dividing by zero.
            state.policy?.dailyLimitMinutes?.let { limit ->
                if (limit > 0) {
                    // For example, 15 minutes used of 60 gives 0.25 and the info colour, while 45
                    // of 30 gives 1.5, which is clamped to 1.0 and turns the bar the error colour.
                    val progress = (state.minutesUsedToday.toFloat() / limit).coerceIn(0f, 1f)
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm).height(6.dp),
                        color = if (progress >= 1f) MaterialTheme.colorScheme.error else MaterialTheme.extendedColors.info,
                        trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        strokeCap = StrokeCap.Round
                    )
                }
            }

            AnimatedVisibility(expanded) {
                Column(Modifier.padding(top = Spacing.md)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(limitText, { limitText = it }, label = { Text("Daq/kun") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(12.dp))
                        // toIntOrNull turns empty or non-numeric text into null, so "" or "12a"
                        // sends null and "90" sends 90.
                        FilledTonalButton({ onLimitSave(limitText.toIntOrNull()) }) { Text("Saqlash") }
                        // Clears this app's policy through model.clearPolicy, by way of the
                        // callback from AppsScreen.
                        OutlinedButton(onClear) { Text("Tozalash") }
                    }
                }
            }
        }
    }
}
