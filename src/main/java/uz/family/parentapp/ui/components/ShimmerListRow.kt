/*
 * Mimics a list row's layout with grey Skeleton blocks: a round 40dp block and two bars of
 * different widths.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uz.family.parentapp.ui.theme.Spacing

/** Loading placeholder for one list row: a round icon and two text lines. */
@Composable
fun ShimmerListRow(modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Skeleton(Modifier.size(40.dp), CircleShape)
        // weight(1f) gives the text bars all the width left after the circle and the gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // At 0.7 and 0.4 of that width, the two bars read as a title and a shorter subtitle.
            Skeleton(Modifier.fillMaxWidth(0.7f).height(14.dp))
            Skeleton(Modifier.fillMaxWidth(0.4f).height(12.dp))
        }
    }
}
