/*
 * Immutable state for a device detail view: loading, not-found and removed flags, the loaded
 * device, optional summary figures, one-off error or snack messages, and a list of health warnings
 * derived from the device.
 */
package uz.family.parentapp.devices

import uz.family.parentapp.network.model.DeviceDto

/**
 * All properties are vals with idle defaults, so each change builds a new instance, typically
 * through copy().
 */
data class DeviceDetailUiState(
    val isLoading: Boolean = false,
    val device: DeviceDto? = null,
    val notFound: Boolean = false,
    val geofenceCount: Int? = null,
    val bedtimeEnabled: Boolean? = null,
    val screenTimeTodayMinutes: Int? = null,
    val isRemoved: Boolean = false,
    val errorMessage: String? = null,
    val snackMessage: String? = null,
) {
    /** Device's own it's-alive status from `device.health`; empty when there is no device or it hasn't reported health. */
    val healthWarnings: List<String>
        get() {
            val h = device?.health ?: return emptyList()
            // Warnings appear in the fixed order of the checks below, so the list order stays
            // stable across recomputations.
            return buildList {
                // Only an explicit false adds a message; true or null adds nothing, so
                // deviceOwner=false with locationEnabled=null yields exactly one warning.
                if (h.deviceOwner == false) add("Himoya (Device Owner) o'chgan")
                if (h.locationEnabled == false) add("Telefonda joylashuv o'chirilgan")
                if (h.locationPermission == false) add("Joylashuv ruxsati yo'q")
                if (h.accessibilityEnabled == false) add("Skrinshot xizmati o'chirilgan")
                if (h.usageAccess == false) add("Ilova statistikasi ruxsati yo'q")
                if (h.serviceRunning == false) add("Kuzatuv xizmati to'xtagan")
                if (h.notificationsEnabled == false) add("Bildirishnomalar o'chirilgan")
            }
        }
}
