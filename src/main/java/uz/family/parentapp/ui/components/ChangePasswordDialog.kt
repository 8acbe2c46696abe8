/*
 * Collects two password strings in local state and hands both to onConfirm; the caller does the
 * work and sets busy meanwhile. While busy, the fields, both buttons and outside dismissal are all
 * disabled, so the input can't change under a running request.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import uz.family.parentapp.ui.theme.Spacing

/** Asks for the current and the new password; [busy] shows progress and locks the buttons. */
@Composable
fun ChangePasswordDialog(busy: Boolean, onConfirm: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Both fields are held with remember only, so they survive recomposition but start empty each
    // time the dialog enters composition.
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Parolni o'zgartirish") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // PasswordVisualTransformation only masks what is drawn; the state still holds the
                // typed text as it is.
                OutlinedTextField(
                    current, { current = it }, label = { Text("Joriy parol") }, singleLine = true,
                    enabled = !busy, visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(
                    new, { new = it }, label = { Text("Yangi parol") }, singleLine = true,
                    enabled = !busy, visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(current, new) }, enabled = !busy) {
                // The spinner replaces the label inside the same button, so the button keeps its
                // place while busy.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Saqlash")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Bekor qilish") } },
    )
}
