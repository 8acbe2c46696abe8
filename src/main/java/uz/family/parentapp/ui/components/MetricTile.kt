/*
 * Compact card showing one value with its label and a round icon badge. It is smaller than
 * FeatureTile: a 32dp badge, an 18dp icon and Spacing.sm padding.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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

/** Small tile with an icon, a big value and a label; clickable when [onClick] is given. */
@Composable
fun MetricTile(
    icon: ImageVector,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    accentBackground: Color = MaterialTheme.colorScheme.primaryContainer,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when onClick is given, so a tile without a callback has no ripple
    // and no click semantics.
    Card(if (onClick != null) modifier.clickable(onClick = onClick) else modifier) {
        Column(Modifier.padding(Spacing.sm)) {
            // CircleShape makes the badge round, where FeatureTile uses a rounded square.
            Box(
                Modifier.size(32.dp).background(accentBackground, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = accentColor)
            }
            // The value uses the large title style with a small top gap, so it stands out above
            // the smaller, muted label.
            Text(value, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = Spacing.xs))
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
