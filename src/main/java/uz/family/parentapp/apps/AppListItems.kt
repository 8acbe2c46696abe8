/*
 * Adds six items to a lazy list, each drawn by AppRowShimmer as its item content.
 */
package uz.family.parentapp.apps

import androidx.compose.foundation.lazy.LazyListScope

private object AppListItems : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(
            6,
            itemContent = AppRowShimmer,
        )
    }
}
