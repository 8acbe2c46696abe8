/*
 * Returns a lazy-list block that renders one AppRow per filtered app and routes its actions to the
 * view model for one device.
 */
package uz.family.parentapp.apps

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal fun AppsScreenListContent(
    filteredRows: List<AppRowState>,
    viewModel: AppsViewModel,
    deviceId: String,
): LazyListScope.() -> Unit = {
    items(filteredRows, key = { it.packageName }) { row ->
        AppRow(
            state = row,
            onBlockedChange = { blocked -> viewModel.setBlocked(deviceId, row, blocked) },
            onLimitSave = { minutes -> viewModel.setDailyLimit(deviceId, row, minutes) },
            onClear = { viewModel.clearPolicy(deviceId, row) },
        )
    }
}
