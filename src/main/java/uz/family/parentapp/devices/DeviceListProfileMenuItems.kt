/*
 * Provides the two profile menu entries. They act only by writing the caller's state holders: each
 * click collapses the menu and sets one flag, and the caller shows the matching dialog.
 */
package uz.family.parentapp.devices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Change-password and logout items; each closes the menu and raises its dialog flag. */
@Composable
internal fun DeviceListProfileMenuItems(
    profileMenuExpanded: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    confirmLogout: MutableState<Boolean>,
) {
    // Changing the password only raises showChangePassword; nothing else happens here.
    DropdownMenuItem(
        text = { Text("Parolni o'zgartirish") },
        leadingIcon = { Icon(Icons.Filled.Lock, null) },
        onClick = { profileMenuExpanded.value = false; showChangePassword.value = true },
    )
    // Logout is drawn in the error colour and only asks for confirmation by raising confirmLogout.
    // This item does not sign out by itself.
    DropdownMenuItem(
        text = { Text("Chiqish", color = MaterialTheme.colorScheme.error) },
        leadingIcon = {
            Icon(
                Icons.AutoMirrored.Filled.ExitToApp,
                null,
                tint = MaterialTheme.colorScheme.error,
            )
        },
        onClick = { profileMenuExpanded.value = false; confirmLogout.value = true },
    )
}
