/*
 * Clickable card with an icon badge, a title and a description. The accent colours default to the
 * theme's primary pair and can be set per tile.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import uz.family.parentapp.ui.theme.Spacing

/** Clickable tile leading to one of the device's features. */
@Composable
fun FeatureTile(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    accentBackground: Color = MaterialTheme.colorScheme.primaryContainer,
) {
    // This Card overload takes onClick, so the whole card gets the click and its ripple.
    Card(onClick = onClick, modifier = modifier) {
        Column(Modifier.padding(Spacing.md)) {
            // A 40dp rounded square filled with accentBackground holds the icon, centred.
            Box(
                Modifier.size(40.dp).background(accentBackground, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, since the title next to it names the feature.
                Icon(icon, contentDescription = null, tint = accentColor)
            }
            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = Spacing.sm))
            // The description uses the muted onSurfaceVariant colour under the title.
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
