/*
 * Sign-in screen: it binds AuthForm to AuthViewModel.login and calls onLoginSuccess once the view
 * model reports an authenticated session.
 */
package uz.family.parentapp.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.family.parentapp.AppViewModelFactory

@Composable
fun LoginScreen(
    viewModelFactory: AppViewModelFactory,
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
    viewModel: AuthViewModel = viewModel(factory = viewModelFactory),
) {
    val uiState by viewModel.uiState.collectAsState()

    // Leaves the screen once signed in (also at once when a stored session already exists).
    LaunchedEffect(uiState.isAuthenticated) {
        // The effect is keyed on the flag, so it reruns only when the flag changes. onLoginSuccess
        // therefore fires on a change to true, or on first composition if the flag is already
        // true.
        if (uiState.isAuthenticated) onLoginSuccess()
    }

    AuthForm(
        title = "Farzand Boshqaruvi",
        uiState = uiState,
        submitText = "Kirish",
        onSubmit = viewModel::login,
        linkText = "Hisobingiz yo'qmi? Ro'yxatdan o'ting",
        onLink = onNavigateToRegister,
    )
}
