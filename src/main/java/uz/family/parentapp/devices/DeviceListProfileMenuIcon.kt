/*
 * Draws the person icon for the profile menu button on the device list, with a content description
 * for screen readers.
 */
package uz.family.parentapp.devices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Icon of the profile / account menu button. */
@Composable
internal fun DeviceListProfileMenuIcon(@Suppress("UNUSED_PARAMETER") uiState: State<DeviceListUiState>) {
    Icon(Icons.Filled.Person, contentDescription = "Profil")
}
