/*
 * Immutable state for the device list screen: loading and refresh flags, fetched devices,
 * messages, and a derived online count.
 */
package uz.family.parentapp.devices

import uz.family.parentapp.network.model.DeviceDto
import uz.family.parentapp.util.TimeUtils

data class DeviceListUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val devices: List<DeviceDto> = emptyList(),
    val hasLoadedOnce: Boolean = false,
    val unreadAlertCount: Int = 0,
    val userName: String? = null,
    val loggedOut: Boolean = false,
    val errorMessage: String? = null,
    val snackMessage: String? = null,
    val isOffline: Boolean = false,
    val passwordChanging: Boolean = false,
) {
    /**
     * Computed on every read and not stored; counts devices whose lastSeenAt passes
     * TimeUtils.isRecentlyOnline, so an empty list gives 0.
     */
    val onlineCount: Int
        get() = devices.count { TimeUtils.isRecentlyOnline(it.lastSeenAt) }
}
