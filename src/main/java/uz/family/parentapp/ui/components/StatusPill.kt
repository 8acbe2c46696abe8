/*
 * Renders small tonal status markers: a capsule pill with text and an optional dot, and a
 * standalone dot. Both map a PillTone to a background and foreground color pair through
 * toneColors. Success, warning and info read the theme's extended colors, while danger and neutral
 * come from the Material color scheme.
 */
package uz.family.parentapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uz.family.parentapp.ui.theme.Spacing
import uz.family.parentapp.ui.theme.extendedColors

private data class ToneColors(val container: Color, val content: Color)

/**
 * Composable only because it reads MaterialTheme. As a when expression with no else branch, it
 * must cover every PillTone.
 */
@Composable
private fun toneColors(tone: PillTone): ToneColors = when (tone) {
    PillTone.Success -> ToneColors(
        MaterialTheme.extendedColors.successContainer,
        MaterialTheme.extendedColors.onSuccessContainer,
    )
    PillTone.Warning -> ToneColors(
        MaterialTheme.extendedColors.warningContainer,
        MaterialTheme.extendedColors.onWarningContainer,
    )
    PillTone.Danger -> ToneColors(
        MaterialTheme.colorScheme.errorContainer,
        MaterialTheme.colorScheme.onErrorContainer,
    )
    PillTone.Info -> ToneColors(
        MaterialTheme.extendedColors.infoContainer,
        MaterialTheme.extendedColors.onInfoContainer,
    )
    /**
     * Neutral pairs a raised surface with its variant text color instead of a dedicated container
     * pair.
     */
    PillTone.Neutral -> ToneColors(
        MaterialTheme.colorScheme.surfaceContainerHigh,
        MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Small capsule-shaped status indicator. Uses tonal colors matched to
 * the semantic tone, with an optional leading dot.
 */
@Composable
fun StatusPill(
    text: String,
    tone: PillTone,
    modifier: Modifier = Modifier,
    showDot: Boolean = true,
) {
    val colors = toneColors(tone)
    // RoundedCornerShape(50) rounds each corner by half the shorter side, so the ends stay fully
    // round at any text height. Background comes before padding, so the color also fills the
    // padded area.
    Row(
        modifier = modifier
            .background(colors.container, RoundedCornerShape(50))
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showDot) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(colors.content, CircleShape),
            )
            // Without a dot, this gap is skipped and the text starts right at the padding.
            Spacer(Modifier.size(Spacing.xs))
        }
        Text(
            text = text,
            color = colors.content,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Draws only the content color, with no container behind it. Its default size is 10dp, compared
 * with the pill's 6dp dot.
 */
@Composable
fun StatusDot(tone: PillTone, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    val colors = toneColors(tone)
    Box(
        modifier = modifier
            .size(size)
            .background(colors.content, CircleShape),
    )
}
