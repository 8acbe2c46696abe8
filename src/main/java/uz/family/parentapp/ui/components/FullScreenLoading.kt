/*
 * Fills the space the caller gives it and centres an indeterminate spinner in it.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Centered progress indicator filling the available space. */
@Composable
fun FullScreenLoading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // With no progress value, the indicator spins indefinitely.
        CircularProgressIndicator()
    }
}
