/*
 * Builds the top bar's trailing actions: an alerts button, then a profile button that opens a
 * dropdown menu. The menu's open flag and the change-password and logout flags are MutableState
 * passed in by the caller. The menu items receive those flags.
 */
package uz.family.parentapp.devices

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
private fun RowScope.DeviceListTopBarActions(
    onAlertsClick: () -> Unit,
    uiState: State<DeviceListUiState>,
    profileMenuExpanded: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    confirmLogout: MutableState<Boolean>,
) {
    IconButton(onClick = onAlertsClick) {
        DeviceListAlertsIcon(uiState)
    }
    // The Box anchors the dropdown to the profile button's position.
    Box {
        IconButton(onClick = { profileMenuExpanded.value = true }) { DeviceListProfileMenuIcon(uiState) }
        // The button above is the only thing that opens the menu. Dismissing it by tapping outside
        // or pressing back clears the flag.
        DropdownMenu(
            expanded = profileMenuExpanded.value,
            onDismissRequest = { profileMenuExpanded.value = false },
        ) { DeviceListProfileMenuItems(profileMenuExpanded, showChangePassword, confirmLogout) }
    }
}
