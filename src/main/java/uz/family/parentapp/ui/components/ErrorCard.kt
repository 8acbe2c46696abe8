/*
 * Shows an error inside the surrounding content instead of replacing it, using the theme's error
 * container colours.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import uz.family.parentapp.ui.theme.Spacing

/** Inline error card: the message and a retry button. */
@Composable
fun ErrorCard(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // contentColor makes the message and the retry label default to onErrorContainer.
    Card(
        modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Column(Modifier.fillMaxWidth().padding(Spacing.md)) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
            // align(Alignment.End) pushes the retry button to the trailing edge of the column.
            TextButton(onClick = onRetry, modifier = Modifier.align(Alignment.End)) { Text("Qayta urinish") }
        }
    }
}
