/*
 * Lets the user edit a device name and passes the text to onConfirm exactly as typed.
 */
package uz.family.parentapp.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Name field prefilled with [currentName]; confirm passes the typed name on. */
@Composable
fun RenameDeviceDialog(currentName: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // currentName seeds the field only when the dialog first enters composition. A later change to
    // currentName while the dialog is open doesn't reset the typed text.
    var name by remember { mutableStateOf(currentName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nomini o'zgartirish") },
        text = { OutlinedTextField(name, { name = it }, label = { Text("Qurilma nomi") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(name) }) { Text("Saqlash") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Bekor qilish") } },
    )
}
