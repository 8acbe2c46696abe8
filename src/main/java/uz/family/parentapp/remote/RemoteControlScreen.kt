package uz.family.parentapp.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.network.model.CommandStatusDto
import uz.family.parentapp.network.model.ForegroundAppDto
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.components.FullScreenLoading
import uz.family.parentapp.ui.components.SnackbarMessageEffect
import uz.family.parentapp.ui.theme.Spacing
import uz.family.parentapp.util.TimeUtils

/**
 * Remote control for one device: three command buttons, the app open on the child's device, and
 * the pending command with the command history. The view model is scoped to the host, so it
 * outlives a change of deviceId.
 */
@Composable
fun RemoteControlScreen(
    deviceId: String,
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    onScreenshotsClick: () -> Unit,
    viewModel: RemoteControlViewModel = viewModel(factory = viewModelFactory),
) {
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on deviceId, so load runs when the screen enters composition and again if deviceId
    // changes, but not on plain recomposition.
    LaunchedEffect(deviceId) { viewModel.load(deviceId) }
    val snackbarHostState = remember { SnackbarHostState() }
    SnackbarMessageEffect(snackbarHostState, uiState.snackMessage, viewModel::consumeSnack)

    Scaffold(
        topBar = {
            AppTopBar(title = "Masofaviy boshqaruv", onBack = onBack, actions = {
                IconButton({ viewModel.load(deviceId) }) { Icon(Icons.Filled.Refresh, contentDescription = "Yangilash") }
            })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val status = uiState.status
        // The spinner shows only before any status exists; a refresh over loaded data keeps the
        // content on screen.
        when {
            uiState.isLoading && status == null -> FullScreenLoading(Modifier.padding(padding))
            // Reached when no status has ever loaded and loading has stopped. A failed refresh
            // after a success keeps the old content, and its errorMessage is not shown here.
            status == null -> ErrorState(
                message = uiState.errorMessage ?: "",
                onRetry = { viewModel.load(deviceId) },
                modifier = Modifier.padding(padding),
            )
            else -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // All three buttons stay disabled while isSending is true, so a second command
                // cannot be started from here until the first send ends.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    Button({ viewModel.sendCommand(deviceId, "CAMERA") }, Modifier.weight(1f), enabled = !uiState.isSending) { Text("Kamera") }
                    Button({ viewModel.sendCommand(deviceId, "SOUND") }, Modifier.weight(1f), enabled = !uiState.isSending) { Text("Ovoz") }
                    // These type strings must match the ones sendCommand documents.
                    Button({ viewModel.sendCommand(deviceId, "SCREEN_CAPTURE") }, Modifier.weight(1f), enabled = !uiState.isSending) { Text("Ekran") }
                }
                OutlinedButton(onScreenshotsClick, Modifier.fillMaxWidth()) { Text("Skrinshotlar") }
                ForegroundAppSection(uiState.foregroundApp)
                CommandsSection(status)
            }
        }
    }
}

@Composable
private fun ForegroundAppSection(app: ForegroundAppDto?) {
    Text("Hozir ochiq ilova", style = MaterialTheme.typography.titleMedium)
    // The label is preferred; packageName is the fallback when there is no label.
    val name = app?.label ?: app?.packageName
    Text(name ?: "Ma'lumot yo'q")
    // The time shows only under a real name. The null check on app?.updatedAt also smart-casts app
    // to non-null for the next line.
    if (name != null && app?.updatedAt != null) {
        Text(TimeUtils.relativeTime(app.updatedAt), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CommandsSection(status: CommandStatusDto) {
    Text("Kutilayotgan buyruq", style = MaterialTheme.typography.titleMedium)
    // The pending command is shown with how long it has waited; "Yo'q" is shown when there is
    // none.
    Text(status.pendingCommand?.let { "$it · ${TimeUtils.relativeTime(status.pendingCommandSince)}" } ?: "Yo'q")
    Text("Buyruqlar tarixi", style = MaterialTheme.typography.titleMedium)
    // With an empty history, forEach draws nothing, so this placeholder is the only entry.
    if (status.commands.isEmpty()) Text("Buyruqlar yo'q")
    status.commands.forEach { command ->
        HorizontalDivider()
        Text("${command.type}: ${command.status}", style = MaterialTheme.typography.bodyLarge)
        command.result?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Text(TimeUtils.relativeTime(command.createdAt), style = MaterialTheme.typography.bodySmall)
    }
}
