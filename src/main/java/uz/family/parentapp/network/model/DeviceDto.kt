/*
 * Describes one device by required id and name, nesting its latest DeviceHealthDto;
 * deviceOwnerConfirmed defaults to false and the other optional fields to null.
 */
package uz.family.parentapp.network.model

data class DeviceDto(
    val id: String,
    val name: String,
    val model: String? = null,
    val osVersion: String? = null,
    val deviceOwnerConfirmed: Boolean = false,
    val lastSeenAt: String? = null,
    val latestBatteryLevel: Int? = null,
    val health: DeviceHealthDto? = null,
    val healthAt: String? = null,
    val consentAt: String? = null,
)
