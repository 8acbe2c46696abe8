// Plays the child's phone against FakeFamilyBackend, since neither the real phone nor the family
// server can be had here: enrolls with a token, then reports what the child app would send
// (by in-process calls on the stand-in) and acknowledges the parent's commands.
package uz.family.parentapp.stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import uz.family.parentapp.network.model.AlertDto
import uz.family.parentapp.network.model.AppPolicyDto
import uz.family.parentapp.network.model.AppUsageDto
import uz.family.parentapp.network.model.BedtimeScheduleDto
import uz.family.parentapp.network.model.CallLogEntryDto
import uz.family.parentapp.network.model.CommandSummaryDto
import uz.family.parentapp.network.model.DeviceDto
import uz.family.parentapp.network.model.DeviceHealthDto
import uz.family.parentapp.network.model.ForegroundAppDto
import uz.family.parentapp.network.model.InstalledAppDto
import uz.family.parentapp.network.model.LocationDto
import uz.family.parentapp.network.model.ScreenCaptureDto

/**
 * One child device. Every report also marks the device as seen now; times default to now.
 */
class ChildPhone(
    private val backend: FakeFamilyBackend,
    val name: String = "Bolaning telefoni",
    val model: String = "Pixel 7",
    val osVersion: String = "14",
) {
    /** Set by [enroll]. */
    var deviceId: String? = null
        private set

    /** Fails (IllegalArgumentException) for an unknown, used or expired token. */
    fun enroll(enrollmentToken: String): DeviceDto =
        backend.enrollDevice(enrollmentToken, name, model, osVersion).also { deviceId = it.id }

    fun reportLocation(
        lat: Double,
        lon: Double,
        accuracy: Double? = 10.0,
        battery: Int? = 80,
        time: Instant = now(),
    ): LocationDto = report { d ->
        LocationDto(lat, lon, accuracy, battery, time.toString()).also {
            d.locations += it
            if (battery != null) d.dto = d.dto.copy(latestBatteryLevel = battery)
        }
    }

    /** packageName to label; replaces the whole list. */
    fun reportInstalledApps(apps: Map<String, String>): List<InstalledAppDto> = report { d ->
        val ids = d.apps.associate { it.packageName to it.id }
        apps.map { (pkg, label) -> InstalledAppDto(ids[pkg] ?: UUID.randomUUID().toString(), pkg, label) }
            .also { d.apps = it }
    }

    /** Minutes per package for one yyyy-MM-dd date; replaces that date's figures. */
    fun reportUsage(date: String, minutesByPackage: Map<String, Int>) = report { d ->
        d.usage[date] = minutesByPackage.map { (pkg, minutes) -> AppUsageDto(pkg, date, minutes) }
    }

    /** type is e.g. INCOMING, OUTGOING or MISSED. */
    fun reportCall(
        phoneNumber: String,
        contactName: String? = null,
        type: String = "INCOMING",
        durationSeconds: Int = 60,
        time: Instant = now(),
    ): CallLogEntryDto = report { d ->
        CallLogEntryDto(UUID.randomUUID().toString(), phoneNumber, contactName, type, durationSeconds, time.toString())
            .also { d.calls += it }
    }

    fun reportScreenCapture(image: ByteArray, time: Instant = now()): ScreenCaptureDto = report { d ->
        ScreenCaptureDto(UUID.randomUUID().toString(), time.toString()).also { d.captures += it to image }
    }

    fun reportHealth(health: DeviceHealthDto, time: Instant = now()) = report { d ->
        d.dto = d.dto.copy(
            health = health,
            healthAt = time.toString(),
            latestBatteryLevel = health.batteryLevel ?: d.dto.latestBatteryLevel,
        )
    }

    fun reportForegroundApp(packageName: String, label: String?, time: Instant = now()) = report { d ->
        d.foreground = ForegroundAppDto(packageName, label, time.toString())
    }

    /** Adds an unread alert to the family's list, naming this device. */
    fun reportAlert(type: String, message: String, time: Instant = now()): AlertDto = report { d ->
        AlertDto(UUID.randomUUID().toString(), type, message, time.toString(), null, d.dto.id, d.dto.name)
            .also { d.family.alerts += it }
    }

    /** The oldest command not yet acknowledged; a pending one becomes delivered. */
    fun fetchPendingCommand(): CommandSummaryDto? = report { d ->
        val index = d.commands.indexOfFirst { it.status != FakeFamilyBackend.ACKED }
        if (index < 0) return@report null
        val command = d.commands[index]
        if (command.status == FakeFamilyBackend.PENDING) {
            d.commands[index] = command.copy(status = FakeFamilyBackend.DELIVERED, deliveredAt = now().toString())
        }
        d.commands[index]
    }

    /** Acknowledges the oldest unacknowledged command with [result]; null when none is waiting. */
    fun ackPendingCommand(result: String = "OK"): CommandSummaryDto? {
        val delivered = fetchPendingCommand() ?: return null
        return report { d ->
            val index = d.commands.indexOfFirst { it.id == delivered.id }
            d.commands[index].copy(status = FakeFamilyBackend.ACKED, result = result, ackedAt = now().toString())
                .also { d.commands[index] = it }
        }
    }

    /** What the phone would enforce: the parent's app policies and bedtime schedule. */
    fun appPolicies(): List<AppPolicyDto> = report { d -> d.policies.values.toList() }

    fun bedtime(): BedtimeScheduleDto? = report { d -> d.bedtime }

    /** Sets when the device was last seen, e.g. an hour ago to show it offline. */
    fun setLastSeen(time: Instant) = backend.onDevice(id()) { d -> d.dto = d.dto.copy(lastSeenAt = time.toString()) }

    private fun <T> report(block: (FakeFamilyBackend.Device) -> T): T = backend.onDevice(id()) { d ->
        d.dto = d.dto.copy(lastSeenAt = now().toString())
        block(d)
    }

    private fun id(): String = deviceId ?: error("phone not enrolled")

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
}
