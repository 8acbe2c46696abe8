/*
 * Lays out the shared sign-in and registration form and holds the typed email and password itself,
 * handing them to onSubmit only when the button is pressed. The caller supplies the error text,
 * the loading flag and the actions, and may place extra fields above the email field, as
 * RegisterScreen does for the name.
 */
package uz.family.parentapp.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import uz.family.parentapp.ui.theme.Spacing

/**
 * The sign-in and registration form: heading, [extraFields], email and password, the error, the
 * submit button with progress, and a link to the other form.
 */
@Composable
internal fun AuthForm(
    title: String,
    uiState: AuthUiState,
    submitText: String,
    onSubmit: (email: String, password: String) -> Unit,
    linkText: String,
    onLink: () -> Unit,
    extraFields: @Composable () -> Unit = {},
) {
    // rememberSaveable keeps both typed values across configuration changes. The view model sees
    // them only when submit is pressed.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // The Scaffold supplies the system-bar padding, which is applied before the column's own
    // scroll and spacing.
    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(top = Spacing.xxxl, bottom = Spacing.md),
            )
            // Extra fields from the caller sit between the heading and the email field and use the
            // column's spacing.
            extraFields()
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Parol") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The error line appears only while the state carries a message. A null message shows
            // nothing.
            uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is disabled while loading, so a second submit cannot start mid-request.
            // The text fields stay editable during that time.
            Button(
                onClick = { onSubmit(email, password) },
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(submitText) }
            // The spinner sits below the button and shows only while the request runs.
            if (uiState.isLoading) CircularProgressIndicator()
            // The link to the other form stays enabled even while loading.
            TextButton(onClick = onLink) { Text(linkText) }
        }
    }
}
