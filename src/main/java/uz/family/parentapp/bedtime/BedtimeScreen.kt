/*
 * Edits one device's bedtime rule: an on/off switch, start and end times typed as text, and the
 * weekdays as a bit mask. The rule is loaded when deviceId is first composed or changes. The
 * screen then shows a spinner, a retryable error, or the form. Each edit goes straight to
 * BedtimeViewModel, which holds the draft, and the Save button sends it for this device. Success
 * messages and errors not caused by loading show as snackbars and are handed to consumeMessages.
 */
package uz.family.parentapp.bedtime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.components.FullScreenLoading
import uz.family.parentapp.ui.components.SnackbarMessageEffect
import uz.family.parentapp.ui.theme.Spacing

/** Day labels in mask bit order: bit 0 is Monday (Du), bit 6 is Sunday (Ya). */
private val DAY_LABELS = listOf("Du", "Se", "Ch", "Pa", "Ju", "Sh", "Ya")

/**
 * The opt-ins cover FlowRow, which is experimental layout API, and experimental Material 3 parts.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun BedtimeScreen(
    deviceId: String,
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    viewModel: BedtimeViewModel = viewModel(factory = viewModelFactory),
) {
    val uiState by viewModel.uiState.collectAsState()
    // The load is keyed on deviceId, so it runs once per id and not on every recomposition.
    LaunchedEffect(deviceId) { viewModel.load(deviceId) }

    // remember keeps one snackbar host across recompositions so queued messages are not lost.
    val snackbarHostState = remember { SnackbarHostState() }
    // A failed load keeps its message for the error state below; every other message is a snack.
    SnackbarMessageEffect(
        snackbarHostState,
        uiState.saveSuccessMessage ?: uiState.errorMessage.takeIf { !uiState.loadFailed },
        viewModel::consumeMessages,
    )

    Scaffold(
        topBar = { AppTopBar(title = "Uyqu vaqti", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when {
            // The spinner replaces the whole screen while the rule loads.
            uiState.isLoading -> FullScreenLoading(Modifier.padding(padding))
            // A failed load replaces the form with the error and a retry, because there is no rule
            // to edit.
            uiState.loadFailed -> ErrorState(
                message = uiState.errorMessage ?: "",
                onRetry = { viewModel.load(deviceId) },
                modifier = Modifier.padding(padding),
            )
            else -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Uyqu rejimi", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // The switch reports each change to the view model and shows whatever enabled
                    // value the state holds.
                    Switch(checked = uiState.enabled, onCheckedChange = viewModel::onEnabledChange)
                }
                // Times are kept as raw text, and this screen does no format check on what is
                // typed.
                OutlinedTextField(
                    value = uiState.startText,
                    onValueChange = viewModel::onStartTextChange,
                    label = { Text("Boshlanishi (HH:mm)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = uiState.endText,
                    onValueChange = viewModel::onEndTextChange,
                    label = { Text("Tugashi (HH:mm)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Kunlar", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    // Each chip's index is its bit. For Wednesday (bit 2) the test is mask and 4,
                    // so a mask of 5 (binary 101) shows Monday and Wednesday as selected.
                    DAY_LABELS.forEachIndexed { bit, label ->
                        FilterChip(
                            selected = (uiState.daysOfWeekMask and (1 shl bit)) != 0,
                            onClick = { viewModel.toggleDay(bit) },
                            label = { Text(label) },
                        )
                    }
                }
                // The progress bar appears above the button only while a save is running.
                if (uiState.isSaving) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The button is disabled while saving so a second save cannot start. The fields
                // and chips stay editable meanwhile.
                Button(
                    onClick = { viewModel.save(deviceId) },
                    enabled = !uiState.isSaving,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Saqlash") }
            }
        }
    }
}
