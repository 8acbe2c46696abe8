/*
 * Holds one shared lazy-list item lambda that ignores its Int argument and always draws a single
 * ShimmerListRow, for use as loading-row content.
 */
package uz.family.parentapp.alerts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uz.family.parentapp.ui.components.ShimmerListRow

internal object AlertsPlaceholder {
    // ── Static lambda — avoids allocation on every recomposition ─────────────
    @JvmField
    val loadingRow: @Composable LazyItemScope.(Int) -> Unit = { _: Int ->
        ShimmerListRow()
    }
}
