/*
 * Creates the view model a screen asks for by matching the requested class. Every view model gets
 * the same lazily built API client, and some also get the session store. Screens reach this
 * factory through viewModel(factory = ...). Each call to create builds a new instance, so any
 * reuse of a view model across recompositions comes from the ViewModelStore, not from this class.
 */
package uz.family.parentapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uz.family.parentapp.alerts.AlertsViewModel
import uz.family.parentapp.apps.AppsViewModel
import uz.family.parentapp.auth.AuthViewModel
import uz.family.parentapp.bedtime.BedtimeViewModel
import uz.family.parentapp.calls.CallLogsViewModel
import uz.family.parentapp.data.SecureTokenStore
import uz.family.parentapp.devices.DeviceDetailViewModel
import uz.family.parentapp.devices.DeviceListViewModel
import uz.family.parentapp.enroll.EnrollDeviceViewModel
import uz.family.parentapp.geofence.GeofenceEditorViewModel
import uz.family.parentapp.map.LocationMapViewModel
import uz.family.parentapp.network.ApiClient
import uz.family.parentapp.remote.RemoteControlViewModel
import uz.family.parentapp.screenshots.ScreenshotsViewModel

/** Builds every screen's view model over one shared API client and the session store. */
class AppViewModelFactory(private val tokenStore: SecureTokenStore) : ViewModelProvider.Factory {

    /**
     * The client is built on first use and then shared by every view model this factory creates,
     * so all of them go through one instance set up with the same token store.
     */
    private val api by lazy { ApiClient.create(tokenStore) }

    /**
     * The unchecked cast holds because each branch returns an instance of exactly the class it
     * matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        // Only the auth, device list and alerts view models receive the token store as well as the
        // API; the others get just the API.
        AuthViewModel::class.java -> AuthViewModel(api, tokenStore)
        DeviceListViewModel::class.java -> DeviceListViewModel(api, tokenStore)
        AlertsViewModel::class.java -> AlertsViewModel(api, tokenStore)
        DeviceDetailViewModel::class.java -> DeviceDetailViewModel(api)
        EnrollDeviceViewModel::class.java -> EnrollDeviceViewModel(api)
        LocationMapViewModel::class.java -> LocationMapViewModel(api)
        GeofenceEditorViewModel::class.java -> GeofenceEditorViewModel(api)
        AppsViewModel::class.java -> AppsViewModel(api)
        BedtimeViewModel::class.java -> BedtimeViewModel(api)
        RemoteControlViewModel::class.java -> RemoteControlViewModel(api)
        CallLogsViewModel::class.java -> CallLogsViewModel(api)
        // A view model missing from this list falls through to the else branch, which throws and
        // names the class.
        ScreenshotsViewModel::class.java -> ScreenshotsViewModel(api)
        else -> throw IllegalArgumentException("Unknown view model: ${modelClass.name}")
    } as T
}
