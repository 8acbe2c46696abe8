/*
 * Registration screen: AuthForm plus a name field, submitting name, email and password to
 * AuthViewModel.register and calling onRegistered once the view model reports authentication.
 */
package uz.family.parentapp.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory

@Composable
fun RegisterScreen(
    viewModelFactory: AppViewModelFactory,
    onRegistered: () -> Unit,
    onBack: () -> Unit,
    viewModel: AuthViewModel = viewModel(factory = viewModelFactory),
) {
    val uiState by viewModel.uiState.collectAsState()
    // The name is held here rather than in AuthForm. It survives configuration changes and is read
    // only when the form is submitted.
    var name by rememberSaveable { mutableStateOf("") }

    // A successful registration stores the session, so the user goes straight in.
    LaunchedEffect(uiState.isAuthenticated) {
        // Keyed on the flag like the login screen, so onRegistered fires on the change to true,
        // not on every recomposition.
        if (uiState.isAuthenticated) onRegistered()
    }

    AuthForm(
        title = "Yangi hisob",
        uiState = uiState,
        submitText = "Ro'yxatdan o'tish",
        onSubmit = { email, password -> viewModel.register(name, email, password) },
        linkText = "Hisobingiz bormi? Kiring",
        onLink = onBack,
    ) {
        // Passed as AuthForm's extraFields, so the name field appears above the email field.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Ism") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
