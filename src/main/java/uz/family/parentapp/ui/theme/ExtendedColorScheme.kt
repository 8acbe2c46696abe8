/*
 * Groups twelve semantic colors, four each for success, warning and info, so a theme can pass a
 * whole Light or Dark set together.
 */
package uz.family.parentapp.ui.theme

import androidx.compose.ui.graphics.Color

data class ExtendedColorScheme(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val onWarning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val info: Color,
    val onInfo: Color,
    val infoContainer: Color,
    val onInfoContainer: Color,
)
