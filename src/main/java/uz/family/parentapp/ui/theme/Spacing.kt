package uz.family.parentapp.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing steps used for paddings and gaps across the screens. */
object Spacing {
    /**
     * Fixed dp steps, so spacing does not grow with font scale.
     */
    val none = 0.dp
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 40.dp
    val xxxl = 64.dp
    val xxxxl = 80.dp
}
