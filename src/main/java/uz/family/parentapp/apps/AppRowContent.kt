/*
 * Draws an editing area for one app row: a divider, a daily-limit field with a save button, and a
 * restore button shown only when the row has a stored policy. The limit text lives in a
 * MutableState owned by the caller, so the caller sets its starting value and it survives
 * recomposition. Saving parses that text and hands the number or null to onLimitSave, while
 * restoring hands off to onClear.
 */
package uz.family.parentapp.apps

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import uz.family.parentapp.R
import uz.family.parentapp.ui.theme.Spacing

@Composable
private fun AnimatedVisibilityScope.AppRowContent(
    row: AppRowState,
    onClear: () -> Unit,
    limitText: androidx.compose.runtime.MutableState<String>,
    onLimitSave: (Int?) -> Unit,
) = Column(Modifier) {
    HorizontalDivider(Modifier.padding(vertical = Spacing.sm))

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every edit drops any non-digit characters, so pasting "1a2" stores "12". The Number
        // keyboard type is only a hint and does not block such input.
        OutlinedTextField(
            value = limitText.value,
            onValueChange = { limitText.value = it.filter { c -> c.isDigit() } },
            label = { Text(stringResource(R.string.mdm_apps_daily_limit_label)) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.width(Spacing.sm))
        // toIntOrNull gives null for an empty field or for digits beyond Int range, such as
        // "3000000000". In both cases onLimitSave receives null.
        IconButton(onClick = { onLimitSave(limitText.value.toIntOrNull()) }) {
            Icon(Icons.Default.Check, contentDescription = null)
        }
    }

    // Reset: show only when there's actually a stored policy.
    if (row.policy != null) {
        TextButton(onClick = onClear) {
            Text(stringResource(R.string.mdm_apps_restore))
        }
    }
}
