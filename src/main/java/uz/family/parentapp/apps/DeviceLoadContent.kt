/*
 * Shows a refresh icon button that calls viewModel.load for the given device on each tap. Its
 * content description comes from the common retry string, so screen readers announce it.
 */
package uz.family.parentapp.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uz.family.parentapp.R

@Composable
private fun DeviceLoadContent(viewModel: AppsViewModel, deviceId: String) = IconButton(onClick = { viewModel.load(deviceId) }) {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.common_retry))
}
