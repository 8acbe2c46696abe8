/*
 * Adds the device list to a lazy list: first a summary row with device, online and unread-alert
 * counts, then one card per device. Each card reports its device id on click.
 */
package uz.family.parentapp.devices

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import uz.family.parentapp.network.model.DeviceDto
import uz.family.parentapp.ui.theme.Spacing

private fun LazyListScope.DeviceListSection(
    onAlertsClick: () -> Unit,
    uiState: State<DeviceListUiState>,
    onDeviceClick: (String) -> Unit,
) {
    item {
        FamilyStatRow(
            deviceCount = uiState.value.devices.size,
            onlineCount = uiState.value.onlineCount,
            unreadAlertCount = uiState.value.unreadAlertCount,
            onAlertsClick = onAlertsClick,
            modifier = Modifier.padding(bottom = Spacing.sm),
        )
    }
    // Keys cards by device id, so a card keeps its item state when the list reorders. Duplicate
    // ids make the lazy list throw.
    items(uiState.value.devices, key = { it.id }) { device: DeviceDto ->
        DeviceCard(
            dto = device,
            onClick = { onDeviceClick(device.id) },
        )
    }
}
