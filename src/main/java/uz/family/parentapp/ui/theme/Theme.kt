/*
 * Builds the app's light and dark Material colour schemes plus an extra set of success, warning
 * and info colours, and picks both sets from the system dark-mode setting. ParentAppTheme provides
 * the extra set through a composition local and the Material scheme through MaterialTheme, so code
 * inside it reads a matching pair. MaterialTheme.extendedColors is the way to read the extra set.
 */
package uz.family.parentapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The surface container roles step from Neutral100 for the lowest to Neutral90 for the highest.
 */
private val LightColors = lightColorScheme(
    primary = Primary40, onPrimary = Primary100, primaryContainer = Primary90, onPrimaryContainer = Primary10,
    secondary = Secondary40, onSecondary = Neutral100, secondaryContainer = Secondary90, onSecondaryContainer = Secondary10,
    tertiary = Tertiary40, onTertiary = Neutral100, tertiaryContainer = Tertiary90, onTertiaryContainer = Tertiary10,
    error = Error40, onError = Neutral100, errorContainer = Error90, onErrorContainer = Error10,
    background = Neutral98, onBackground = Neutral10, surface = Neutral98, onSurface = Neutral10,
    surfaceVariant = NeutralVariant90, onSurfaceVariant = NeutralVariant30,
    outline = NeutralVariant50, outlineVariant = NeutralVariant80,
    surfaceDim = Neutral87, surfaceBright = Neutral98, surfaceContainerLowest = Neutral100,
    surfaceContainerLow = Neutral96, surfaceContainer = Neutral94, surfaceContainerHigh = Neutral92,
    surfaceContainerHighest = Neutral90,
)

/**
 * The dark container roles run the other way, from Neutral4 for the lowest up to Neutral22 for the
 * highest.
 */
private val DarkColors = darkColorScheme(
    primary = Primary80, onPrimary = Primary20, primaryContainer = Primary30, onPrimaryContainer = Primary90,
    secondary = Secondary80, onSecondary = Secondary20, secondaryContainer = Secondary30, onSecondaryContainer = Secondary90,
    tertiary = Tertiary80, onTertiary = Tertiary20, tertiaryContainer = Tertiary30, onTertiaryContainer = Tertiary90,
    error = Error80, onError = Error20, errorContainer = Error30, onErrorContainer = Error90,
    background = Neutral6, onBackground = Neutral90, surface = Neutral6, onSurface = Neutral90,
    surfaceVariant = NeutralVariant30, onSurfaceVariant = NeutralVariant80,
    outline = NeutralVariant60, outlineVariant = NeutralVariant30,
    surfaceDim = Neutral6, surfaceBright = Neutral24, surfaceContainerLowest = Neutral4,
    surfaceContainerLow = Neutral10, surfaceContainer = Neutral12, surfaceContainerHigh = Neutral17,
    surfaceContainerHighest = Neutral22,
)

/**
 * The arguments are positional, so they must follow ExtendedColorScheme's constructor order:
 * colour, on-colour, container and on-container, for success, then warning, then info.
 */
private val LightExtendedColors = ExtendedColorScheme(
    SuccessLight, OnSuccessLight, SuccessContainerLight, OnSuccessContainerLight,
    WarningLight, OnWarningLight, WarningContainerLight, OnWarningContainerLight,
    InfoLight, OnInfoLight, InfoContainerLight, OnInfoContainerLight,
)

private val DarkExtendedColors = ExtendedColorScheme(
    SuccessDark, OnSuccessDark, SuccessContainerDark, OnSuccessContainerDark,
    WarningDark, OnWarningDark, WarningContainerDark, OnWarningContainerDark,
    InfoDark, OnInfoDark, InfoContainerDark, OnInfoContainerDark,
)

/**
 * The default light set applies wherever no provider sits above. A static local recomposes
 * everything below the provider when its value changes, which happens only when the system theme
 * flips.
 */
private val LocalExtendedColors = staticCompositionLocalOf { LightExtendedColors }

/** The success, warning and info roles of the current theme. */
val MaterialTheme.extendedColors: ExtendedColorScheme
    /**
     * ReadOnlyComposable lets this getter read the local without creating a composition group of
     * its own.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalExtendedColors.current

@Composable
fun ParentAppTheme(content: @Composable () -> Unit) {
    // dark is read once and drives both providers, so the Material and extended colours always
    // come from the same mode.
    val dark = isSystemInDarkTheme()
    CompositionLocalProvider(LocalExtendedColors provides if (dark) DarkExtendedColors else LightExtendedColors) {
        MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
    }
}
