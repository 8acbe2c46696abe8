/*
 * Adds a fixed four placeholder device cards to a lazy list.
 */
package uz.family.parentapp.devices

import androidx.compose.foundation.lazy.LazyListScope

private fun LazyListScope.DeviceListSkeletonItems() {
    items(4) { DeviceCardSkeleton() }
}
