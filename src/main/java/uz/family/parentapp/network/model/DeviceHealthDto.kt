/*
 * Reports a device's state as nullable flags plus app version and battery level; every field
 * defaults to null, so an unknown value stays distinct from false or zero.
 */
package uz.family.parentapp.network.model

data class DeviceHealthDto(
    val appVersion: String? = null,
    val deviceOwner: Boolean? = null,
    val locationPermission: Boolean? = null,
    val locationEnabled: Boolean? = null,
    val accessibilityEnabled: Boolean? = null,
    val usageAccess: Boolean? = null,
    val notificationsEnabled: Boolean? = null,
    val serviceRunning: Boolean? = null,
    val batteryLevel: Int? = null,
    val charging: Boolean? = null,
)
