/*
 * Draws a one-line strip with an offline icon and a fixed Uzbek text in the theme's error
 * container colours, only while the offline flag is set.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import uz.family.parentapp.ui.theme.Spacing

/** Thin banner shown while [isOffline]; shows nothing otherwise. */
@Composable
fun OfflineBanner(isOffline: Boolean, modifier: Modifier = Modifier) {
    // Returning early emits nothing, so the banner takes no space at all when online.
    if (!isOffline) return
    // background comes before padding, so the colour also fills the padded area.
    Row(
        modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = Spacing.md, vertical = Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, because the text beside it states the condition.
        Icon(Icons.Filled.CloudOff, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
        Text(
            "Internet aloqasi yo'q",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}
