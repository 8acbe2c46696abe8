package uz.family.parentapp.screenshots

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.EmptyState
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.components.FullScreenLoading
import uz.family.parentapp.util.TimeUtils

/**
 * Lists a device's screen captures; tapping one opens its image in a dialog.
 */
@Composable
fun ScreenshotsScreen(
    deviceId: String,
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    viewModel: ScreenshotsViewModel = viewModel(factory = viewModelFactory),
) {
    val uiState by viewModel.uiState.collectAsState()
    LaunchedEffect(deviceId) { viewModel.load(deviceId) }

    // The dialog is open exactly while a capture is selected. Both dismiss and the button go
    // through closeCapture, which also drops the bitmap.
    if (uiState.selectedId != null) {
        AlertDialog(
            onDismissRequest = viewModel::closeCapture,
            confirmButton = { TextButton(onClick = viewModel::closeCapture) { Text("Yopish") } },
            text = {
                val image = uiState.image
                when {
                    // Loading wins over any stale image, since openCapture clears the image and
                    // error when it starts.
                    uiState.isImageLoading -> CircularProgressIndicator()
                    // Reached only after loading ends with no bitmap, so imageError holds the
                    // reason.
                    image != null -> Image(image.asImageBitmap(), contentDescription = "Skrinshot", modifier = Modifier.fillMaxWidth())
                    else -> Text(uiState.imageError ?: "")
                }
            },
        )
    }

    Scaffold(
        topBar = {
            AppTopBar(title = "Skrinshotlar", onBack = onBack, actions = {
                IconButton({ viewModel.load(deviceId) }) { Icon(Icons.Filled.Refresh, contentDescription = "Yangilash") }
            })
        },
    ) { padding ->
        when {
            // The spinner shows only while the list is empty; a refresh over existing captures
            // keeps the list visible.
            uiState.isLoading && uiState.captures.isEmpty() -> FullScreenLoading(Modifier.padding(padding))
            // Errors replace the screen only while there is nothing to show. A failed refresh over
            // existing captures keeps the list without a message.
            uiState.errorMessage != null && uiState.captures.isEmpty() -> ErrorState(
                message = uiState.errorMessage ?: "",
                onRetry = { viewModel.load(deviceId) },
                modifier = Modifier.padding(padding),
            )
            // Here loading has finished without error and returned no captures.
            uiState.captures.isEmpty() -> EmptyState(
                icon = Icons.Filled.Image,
                title = "Skrinshotlar yo'q",
                description = "Masofaviy boshqaruvdagi \"Ekran\" tugmasi skrinshot oladi.",
                modifier = Modifier.padding(padding),
            )
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Keying by id keeps each row's identity when a reload reorders or inserts
                // captures.
                items(uiState.captures, key = { it.id }) { capture ->
                    ListItem(
                        headlineContent = { Text(TimeUtils.relativeTime(capture.capturedAt)) },
                        leadingContent = { Icon(Icons.Filled.Image, contentDescription = null) },
                        modifier = Modifier.clickable { viewModel.openCapture(deviceId, capture.id) },
                    )
                }
            }
        }
    }
}
