/*
 * Shows the screen where a parent enrolls a new device by letting it scan a QR code or copy a text
 * token. The screen collects `EnrollDeviceViewModel.uiState` and asks the model for a token on
 * entry. While the screen is composed it blocks screenshots and screen recording. It shows exactly
 * one panel, picked by priority: loading, error, enrolled, expired, or the active token with its
 * countdown. The retry and regenerate buttons call back into `createEnrollmentToken`, and the
 * model drives every change of panel through new state.
 */
package uz.family.parentapp.enroll

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import uz.family.parentapp.AppViewModelFactory
import uz.family.parentapp.ui.components.AppTopBar
import uz.family.parentapp.ui.components.ErrorState
import uz.family.parentapp.ui.components.FullScreenLoading
import uz.family.parentapp.ui.theme.Spacing

@Composable
fun EnrollDeviceScreen(
    viewModelFactory: AppViewModelFactory,
    onBack: () -> Unit,
    model: EnrollDeviceViewModel = viewModel(factory = viewModelFactory),
) {
    // Each emission of `uiState` recomposes the screen, and every branch below reads this one
    // delegated value.
    val state by model.uiState.collectAsState()
    val clipboard = LocalClipboardManager.current

    // With a `Unit` key this runs once each time the screen enters composition, not on
    // recomposition. Because the model outlives the composable, recreating the activity calls it
    // again on the same model.
    LaunchedEffect(Unit) { model.ensureToken() }

    // Ro'yxatga olish jarayonida ekran skrinshot/screen-recording'dan himoyalanadi.
    val context = LocalContext.current
    // The flag is added on entry and cleared on dispose, so screens shown after this one can be
    // captured again. If `LocalContext` is not itself an `Activity`, the safe cast yields null and
    // both calls are skipped.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    Scaffold(
        topBar = { AppTopBar("Qurilma qo'shish", onBack = onBack) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // The first true condition wins. For example, a state that has a token and `expired`
            // set shows the expired panel, and an `errorMessage` hides everything below it.
            when {
                state.isLoading -> FullScreenLoading()
                // `state` is a delegated local, so Kotlin cannot smart-cast its properties. The
                // elvis here and the `!!` below exist only for the type checker, since each branch
                // condition has already checked the value.
                state.errorMessage != null -> ErrorState(
                    state.errorMessage ?: "",
                    onRetry = model::createEnrollmentToken,
                )
                // This check comes before `expired`, so a device that enrolled shows success even
                // if the timer has run out since.
                state.enrolledDeviceName != null -> {
                    Column(
                        Modifier.align(Alignment.Center).padding(Spacing.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Filled.CheckCircle, null, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.height(Spacing.md))
                        Text("Qurilma qo'shildi", style = MaterialTheme.typography.headlineSmall)
                        Text(
                            "\"${state.enrolledDeviceName}\" ro'yxatga olindi. " +
                                "Endi bola telefonida ruxsatlarni berishni yakunlang.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(Spacing.lg))
                        // Finishing leaves through the caller's back handler; this screen does no
                        // navigation of its own.
                        Button(onClick = onBack) { Text("Tayyor") }
                    }
                }
                state.expired -> {
                    Column(
                        Modifier.align(Alignment.Center).padding(Spacing.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("QR kod muddati tugadi", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                        // The 15-minute, single-use wording is fixed text and is not derived from
                        // `totalSeconds`.
                        Text(
                            "Xavfsizlik uchun kod 15 daqiqa amal qiladi va faqat bir marta ishlatiladi.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(Spacing.lg))
                        Button(onClick = model::createEnrollmentToken) { Text("Yangi QR kod yaratish") }
                    }
                }
                // This is reached only when nothing above applies, so the token panel never shows
                // alongside an error or a success.
                state.token != null -> {
                    Column(
                        Modifier.align(Alignment.Center).fillMaxWidth().padding(Spacing.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Farzandingiz qurilmasida Agent ilovani o'rnating va ushbu QR kodni skanerlang",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(Spacing.lg))
                        Card(
                            shape = MaterialTheme.shapes.large,
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                        ) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // The view model renders the token as qrBitmap; it is null only once
                                // a device has enrolled, and that branch is drawn above instead.
                                state.qrBitmap?.let {
                                    Image(
                                        bitmap = it.asImageBitmap(),
                                        contentDescription = "QR kod",
                                        modifier = Modifier.size(240.dp),
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(Spacing.lg))
                        Text("Yoki qo'lda kiritish uchun token", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(Spacing.xs))
                        Card(
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                        ) {
                            Row(
                                Modifier.padding(start = Spacing.md, top = Spacing.xs, bottom = Spacing.xs, end = Spacing.xs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(state.token!!, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                // The lambda reads `state.token` when clicked, so it copies
                                // whichever token is current at that moment, not the one from when
                                // it was composed.
                                IconButton(onClick = {
                                    clipboard.setText(AnnotatedString(state.token!!))
                                }) { Icon(Icons.Filled.ContentCopy, "Nusxa olish") }
                            }
                        }
                        Spacer(Modifier.height(Spacing.lg))
                        // Clamping to at least 1 keeps the progress division defined when
                        // `totalSeconds` is 0. For example, with `totalSeconds` 900 and 450 left,
                        // `mm`=7 and `ss`=30 give "07:30" and the bar is at 0.5.
                        val total = state.totalSeconds.coerceAtLeast(1)
                        val mm = state.secondsRemaining / 60
                        val ss = state.secondsRemaining % 60
                        if (state.secondsRemaining > 0) {
                            Column(Modifier.fillMaxWidth(0.6f), horizontalAlignment = Alignment.CenterHorizontally) {
                                // `Locale.US` keeps the zero-padded digits in ASCII whatever the
                                // device locale is.
                                Text(
                                    String.format(Locale.US, "Amal qilish muddati: %02d:%02d", mm, ss),
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                Spacer(Modifier.height(Spacing.xs))
                                // The lambda form of `progress` lets the indicator read the ratio
                                // during drawing rather than composition.
                                LinearProgressIndicator(
                                    progress = { state.secondsRemaining / total.toFloat() },
                                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                                )
                            }
                        } else {
                            // This is shown when the local count reaches zero or below, while the
                            // QR and token stay visible. The full expired panel appears only once
                            // the model sets `expired`.
                            Text("Token muddati tugadi", color = MaterialTheme.colorScheme.error)
                        }
                        Spacer(Modifier.height(Spacing.lg))
                        // Regenerating is offered even while the countdown runs, which replaces
                        // the token and restarts the panel from the model's new state.
                        OutlinedButton(onClick = model::createEnrollmentToken) { Text("Yangi QR kod yaratish") }
                    }
                }
            }
        }
    }
}
