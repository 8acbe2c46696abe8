/*
 * Draws a three-dot button that opens a drop-down menu with a rename entry and a delete entry. The
 * three MutableState flags come from the caller, which shows the dialogs, and this class only sets
 * them. The Box anchors the menu to the button. Each entry closes the menu before raising its
 * dialog flag, so the menu is not left open under the dialog.
 */
package uz.family.parentapp.devices

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Overflow menu with rename and remove actions for a device. */
internal class DeviceDetailBoxContent(
    private val menuExpanded: MutableState<Boolean>,
    private val showRenameDialog: MutableState<Boolean>,
    private val showRemoveDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Box {
            IconButton(onClick = { menuExpanded.value = true }, content = { Icon(Icons.Default.MoreVert, contentDescription = "Menyu") })
            // Dismissing by tapping outside or pressing back only closes the menu, and neither
            // dialog flag changes.
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }, content = {
                    DropdownMenuItem(text = { Text("Переименовать") }, onClick = {
                            menuExpanded.value = false
                            showRenameDialog.value = true
                        }, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) })
                    DropdownMenuItem(text = { Text("Удалить") }, onClick = {
                            menuExpanded.value = false
                            showRemoveDialog.value = true
                        }, leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
                })
        }
    }
}
