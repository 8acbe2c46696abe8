package uz.family.parentapp.apps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uz.family.parentapp.ui.components.Skeleton

/**
 * One placeholder app row for LazyListScope.items(count); the index is ignored.
 */
internal val AppRowShimmer: @Composable LazyItemScope.(Int) -> Unit = {
    Skeleton(Modifier.fillMaxWidth().height(72.dp), RoundedCornerShape(16.dp))
}
