/*
 * Groups an icon with a tint colour and a container tint colour.
 */
package uz.family.parentapp.alerts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AlertVisual(
    val icon: ImageVector,
    val tint: Color,
    val tintContainer: Color,
)
