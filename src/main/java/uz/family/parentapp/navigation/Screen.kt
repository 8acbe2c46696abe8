package uz.family.parentapp.navigation

/** Navigation routes; device routes carry the "deviceId" argument. */
sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Register : Screen("register")
    data object DeviceList : Screen("devices")
    data object Enroll : Screen("enroll")
    data object Alerts : Screen("alerts")
    /**
     * Every DeviceScreen route holds the "{deviceId}" placeholder that create fills in.
     */
    data object DeviceDetail : DeviceScreen("device/{deviceId}")
    data object Map : DeviceScreen("device/{deviceId}/map")
    data object Geofence : DeviceScreen("device/{deviceId}/geofences")
    data object Apps : DeviceScreen("device/{deviceId}/apps")
    data object Bedtime : DeviceScreen("device/{deviceId}/bedtime")
    data object RemoteControl : DeviceScreen("device/{deviceId}/remote")
    data object CallLogs : DeviceScreen("device/{deviceId}/calls")
    data object Screenshots : DeviceScreen("device/{deviceId}/screenshots")

    /** A route for one device; [create] fills in its id. */
    sealed class DeviceScreen(route: String) : Screen(route) {
        /**
         * The id is inserted as given, without encoding. Map.create("42") gives "device/42/map".
         */
        fun create(deviceId: String) = route.replace("{deviceId}", deviceId)
    }
}
