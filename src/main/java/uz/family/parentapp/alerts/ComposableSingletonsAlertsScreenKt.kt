package uz.family.parentapp.alerts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uz.family.parentapp.ui.components.ShimmerListRow

/**
 * Holds one shared row lambda, so every loading placeholder row draws a ShimmerListRow and ignores
 * its index.
 */
internal object ComposableSingletonsAlertsScreenKt {
    // ── Static lambda — avoids allocation on every recomposition ─────────────
    // Lambda #1: LazyListScope.items(count){…} loading placeholder
    @JvmField
    val lambda1: @Composable LazyItemScope.(Int) -> Unit = { _: Int ->
        ShimmerListRow()
    }
}
