package uz.family.parentapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Grey placeholder block shown where content is still loading; [modifier] gives its size. */
@Composable
fun Skeleton(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp)) {
    // The color follows the light or dark scheme; with no size from the modifier the empty Box
    // takes zero size.
    Box(modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest, shape))
}
