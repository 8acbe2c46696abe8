package uz.family.parentapp.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Shows a non-null [message] in [hostState], then calls [onConsumed] so it is not shown again. */
@Composable
fun SnackbarMessageEffect(hostState: SnackbarHostState, message: String?, onConsumed: () -> Unit) {
    // A new message restarts the effect; onConsumed runs only once the snackbar is dismissed.
    LaunchedEffect(message) {
        if (message != null) {
            hostState.showSnackbar(message)
            onConsumed()
        }
    }
}
