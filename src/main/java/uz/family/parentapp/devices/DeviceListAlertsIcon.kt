/*
 * Draws the bell icon with a badge for unread alerts, reading the count from the device list state
 * on each recomposition.
 */
package uz.family.parentapp.devices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Bell icon with the unread alert badge. */
@Composable
internal fun DeviceListAlertsIcon(uiState: State<DeviceListUiState>) {
    BadgedBox(
        badge = {
            if (uiState.value.unreadAlertCount > 0) {
                Badge {
                    // Counts above 99 are capped, so 150 unread alerts show as "99".
                    Text(uiState.value.unreadAlertCount.coerceAtMost(99).toString())
                }
            }
        },
    ) {
        Icon(Icons.Filled.Notifications, contentDescription = "Ogohlantirishlar")
    }
}
