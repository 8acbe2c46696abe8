package uz.family.parentapp.devices

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uz.family.parentapp.ui.components.Skeleton

/** Placeholder with the size and shape of a device card. */
@Composable
internal fun DeviceCardSkeleton() {
    // Height 88.dp and the large shape mirror the device card, so the list keeps its layout when
    // real cards replace these.
    Skeleton(Modifier.fillMaxWidth().height(88.dp), MaterialTheme.shapes.large)
}
