/*
 * Shows a device's call history and a per-contact summary in two tabs. Both lists are loaded when
 * deviceId is first composed or changes, and again from the refresh button or the error retry.
 * While both lists are empty the screen shows a spinner, an error or an empty state. Once either
 * list has entries it shows the tabs, and a later failed or running reload leaves the old lists on
 * screen with no message or spinner.
 */
package uz.family.parentapp.calls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.network.model.CallContactSummaryDto
import uz.family.parentapp.network.model.CallLogEntryDto
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.EmptyState
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.components.FullScreenLoading
import uz.family.parentapp.util.TimeUtils

@Composable
fun CallLogsScreen(
    deviceId: String,
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    viewModel: CallLogsViewModel = viewModel(factory = viewModelFactory),
) {
    val uiState by viewModel.uiState.collectAsState()
    LaunchedEffect(deviceId) { viewModel.load(deviceId) }
    // The selected tab is held with plain remember, so it goes back to the history tab after a
    // configuration change.
    var tab by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            AppTopBar(title = "Qo'ng'iroqlar", onBack = onBack, actions = {
                IconButton({ viewModel.load(deviceId) }) { Icon(Icons.Filled.Refresh, contentDescription = "Yangilash") }
            })
        },
    ) { padding ->
        val empty = uiState.calls.isEmpty() && uiState.contacts.isEmpty()
        // The checks run in order, so loading wins over an error, and both apply only while there
        // is nothing to show.
        when {
            uiState.isLoading && empty -> FullScreenLoading(Modifier.padding(padding))
            uiState.errorMessage != null && empty -> ErrorState(
                message = uiState.errorMessage ?: "",
                onRetry = { viewModel.load(deviceId) },
                modifier = Modifier.padding(padding),
            )
            // This is reached when loading has finished without an error but both lists came back
            // empty.
            empty -> EmptyState(
                icon = Icons.Filled.Call,
                title = "Qo'ng'iroqlar yo'q",
                description = "Bola telefonidagi qo'ng'iroqlar shu yerda ko'rinadi.",
                modifier = Modifier.padding(padding),
            )
            else -> Column(Modifier.fillMaxSize().padding(padding)) {
                TabRow(selectedTabIndex = tab) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Tarix") })
                    Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Kontaktlar") })
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    if (tab == 0) {
                        // Calls are keyed by id, which must be unique or LazyColumn throws.
                        items(uiState.calls, key = { it.id }) { CallRow(it) }
                    } else {
                        // Contacts are keyed by phone number, so the summary needs one entry per
                        // number; a duplicate number would make LazyColumn throw.
                        items(uiState.contacts, key = { it.phoneNumber }) { ContactRow(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CallRow(call: CallLogEntryDto) {
    // When there is no contact name, the raw phone number is shown instead.
    ListItem(
        headlineContent = { Text(call.contactName ?: call.phoneNumber) },
        supportingContent = { Text("${callTypeLabel(call.type)} · ${formatDuration(call.durationSeconds)}") },
        trailingContent = { Text(TimeUtils.relativeTime(call.occurredAt)) },
    )
}

@Composable
private fun ContactRow(contact: CallContactSummaryDto) {
    ListItem(
        headlineContent = { Text(contact.contactName ?: contact.phoneNumber) },
        supportingContent = { Text("${contact.callCount} ta qo'ng'iroq · ${formatDuration(contact.totalDurationSeconds)}") },
        trailingContent = { Text(TimeUtils.relativeTime(contact.lastCallAt)) },
    )
}

/**
 * The type is uppercased before matching, so "missed" and "MISSED" give the same label. Unknown
 * types are shown as received.
 */
private fun callTypeLabel(type: String): String = when (type.uppercase()) {
    "INCOMING" -> "Kiruvchi"
    "OUTGOING" -> "Chiquvchi"
    "MISSED" -> "O'tkazib yuborilgan"
    else -> type
}

// 75 seconds gives "1:15".
private fun formatDuration(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
