package uz.family.parentapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uz.family.parentapp.ui.theme.Primary40
import uz.family.parentapp.ui.theme.Tertiary40
import kotlin.math.absoluteValue

/**
 * Gradient monogram avatar (e.g. "AK") showing the initials of [name].
 * The gradient is picked from [seed]; [isOnline] adds a surface-colored ring.
 */
@Composable
fun DeviceAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    seed: String = name,
    isOnline: Boolean = false
) {
    val gradient = gradientFor(seed)
    Box(
        modifier = modifier
            .size(size)
            .background(brush = gradient, shape = CircleShape)
            .then(
                if (isOnline) Modifier.border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
                else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        // White is used on every gradient rather than a theme color, since the background ignores
        // the theme.
        Text(
            text = initialsOf(name),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Returns at most two uppercase characters, e.g. "ali karimov" gives "AK" and "anna" gives "AN".
 */
private fun initialsOf(name: String): String {
    val trimmed = name.trim()
    // Blank or whitespace-only names show "?" so the avatar is never empty.
    if (trimmed.isEmpty()) return "?"
    // Splitting on whitespace runs means "ali   karimov" still yields two parts; names past the
    // second are ignored.
    val parts = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }
    return if (parts.size >= 2) {
        "${parts[0].first()}${parts[1].first()}".uppercase()
    } else {
        // A single word falls back to its first two letters, or one letter if that is all there
        // is.
        trimmed.take(2).uppercase()
    }
}

// Five gradient pairs used for avatars.
private val GradientPalette: List<Pair<Color, Color>> = listOf(
    Primary40 to Tertiary40,
    Color(0xFF7C3AED) to Color(0xFF4338CA),          // violet → indigo
    Color(0xFF0EA5A5) to Color(0xFF0369A1),          // teal → sky blue
    Color(0xFFD946EF) to Color(0xFF7C3AED),          // fuchsia → violet
    Color(0xFFF59E0B) to Color(0xFFDC2626)           // amber → red
)

private fun gradientFor(seed: String): Brush {
    // String hash codes depend only on content, so the same seed picks the same gradient on every
    // recomposition and launch; the modulo maps it into the five palette entries, and taking the
    // absolute value after it keeps a hash of Int.MIN_VALUE in range too.
    val index = (seed.hashCode() % GradientPalette.size).absoluteValue
    val (a, b) = GradientPalette[index]
    return Brush.linearGradient(listOf(a, b))
}
