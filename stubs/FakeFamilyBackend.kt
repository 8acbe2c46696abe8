// Stand-in for the family backend: the real family server can't be had here, so this in-memory
// server does its work (accounts, tokens, devices, every ApiService endpoint) over HTTP, served by
// MockWebServer on 127.0.0.1 at BuildConfig.BASE_URL's port. ChildPhone plays the child's side.
package uz.family.parentapp.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import uz.family.parentapp.BuildConfig
import uz.family.parentapp.network.model.AlertDto
import uz.family.parentapp.network.model.AppPolicyDto
import uz.family.parentapp.network.model.AppUsageDto
import uz.family.parentapp.network.model.AuthFamilyDto
import uz.family.parentapp.network.model.AuthResponse
import uz.family.parentapp.network.model.AuthUserDto
import uz.family.parentapp.network.model.BedtimeScheduleDto
import uz.family.parentapp.network.model.BedtimeScheduleRequest
import uz.family.parentapp.network.model.CallContactSummaryDto
import uz.family.parentapp.network.model.CallLogEntryDto
import uz.family.parentapp.network.model.ChangePasswordRequest
import uz.family.parentapp.network.model.CommandStatusDto
import uz.family.parentapp.network.model.CommandSummaryDto
import uz.family.parentapp.network.model.DeviceDto
import uz.family.parentapp.network.model.EnrollmentTokenResponse
import uz.family.parentapp.network.model.ForegroundAppDto
import uz.family.parentapp.network.model.GeofenceDto
import uz.family.parentapp.network.model.GeofenceRequest
import uz.family.parentapp.network.model.InstalledAppDto
import uz.family.parentapp.network.model.LocationDto
import uz.family.parentapp.network.model.LoginRequest
import uz.family.parentapp.network.model.LogoutRequest
import uz.family.parentapp.network.model.MarkAllReadRequest
import uz.family.parentapp.network.model.RefreshRequest
import uz.family.parentapp.network.model.RegisterRequest
import uz.family.parentapp.network.model.RenameDeviceRequest
import uz.family.parentapp.network.model.ScreenCaptureDto
import uz.family.parentapp.network.model.SetDeviceCommandRequest
import uz.family.parentapp.network.model.UpsertAppPolicyRequest

/**
 * In-memory family backend. State outlives [stop]/[start]; every member is synchronized on this
 * object, so the server thread, tests and [ChildPhone] may call it at once.
 */
class FakeFamilyBackend(private val port: Int = URI(BuildConfig.BASE_URL).port.coerceAtLeast(0)) {

    /** Lifetimes of tokens issued from now on. */
    var accessTokenTtlSeconds = 15 * 60L
    var refreshTokenTtlSeconds = 30 * 24 * 3600L
    var enrollmentTokenTtlSeconds = 15 * 60L

    /** Request paths (e.g. "/devices") that answer [failureCode] before anything else. */
    val failingPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    var failureCode = 500

    /** Milliseconds to hold back the answer to a request whose path and query contain the key. */
    val delays: MutableMap<String, Long> = ConcurrentHashMap()

    /** Every request served, oldest first (bodies stay readable: read them with body.clone()). */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    internal class Family(val id: String, val name: String) {
        val alerts = mutableListOf<AlertDto>()
    }

    internal class Device(val family: Family, var dto: DeviceDto) {
        val geofences = linkedMapOf<String, GeofenceDto>()
        var bedtime: BedtimeScheduleDto? = null
        val policies = linkedMapOf<String, AppPolicyDto>() // by package name
        var apps = listOf<InstalledAppDto>()
        val usage = mutableMapOf<String, List<AppUsageDto>>() // by date
        val locations = mutableListOf<LocationDto>()
        val commands = mutableListOf<CommandSummaryDto>() // oldest first
        var foreground: ForegroundAppDto? = null
        val calls = mutableListOf<CallLogEntryDto>()
        val captures = mutableListOf<Pair<ScreenCaptureDto, ByteArray>>()
    }

    private class Account(
        val id: String, val email: String, val name: String, val family: Family,
        var salt: ByteArray, var hash: ByteArray,
        // Part of every access token; a password change bumps it, ending the other sessions.
        var version: Int = 0,
    )

    private class Grant(val account: Account, val expiresAt: Instant)
    private class Enrollment(val family: Family, val expiresAt: Instant, var used: Boolean = false)

    private val gson = Gson()
    private val random = SecureRandom()
    private val secret = randomBytes(32)
    private val basePath = URI(BuildConfig.BASE_URL).path.orEmpty().trimEnd('/')
    private val accounts = mutableMapOf<String, Account>() // by email
    private val devices = linkedMapOf<String, Device>()
    private val refreshTokens = mutableMapOf<String, Grant>()
    private val enrollments = mutableMapOf<String, Enrollment>()
    private var nextSerial = 0L
    private var minValidSerial = 0L
    private var server: MockWebServer? = null

    @Synchronized
    fun start(): FakeFamilyBackend = apply {
        check(server == null) { "already started" }
        server = MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = serve(request).apply {
                    delays.entries.firstOrNull { request.path!!.contains(it.key) }
                        ?.let { setHeadersDelay(it.value, TimeUnit.MILLISECONDS) }
                }
            }
            it.start(InetAddress.getByName("127.0.0.1"), port)
        }
    }

    /** Shuts the server down outside the lock, so requests in flight can finish. */
    fun stop() {
        val running = synchronized(this) { server.also { server = null } }
        running?.shutdown()
    }

    /** Registers a parent with a new family, as auth/register does; returns a fresh session. */
    @Synchronized
    fun createAccount(email: String, password: String, name: String = "Ota-ona"): AuthResponse {
        val key = email.trim().lowercase()
        check(key !in accounts) { "email taken: $key" }
        val salt = randomBytes(16)
        val account = Account(newId(), key, name, Family(newId(), "$name oilasi"), salt, hash(password, salt))
        accounts[key] = account
        return session(account)
    }

    /** A new session, or null when the email or password is wrong. */
    @Synchronized
    fun login(email: String, password: String): AuthResponse? =
        accounts[email.trim().lowercase()]?.takeIf { passwordMatches(it, password) }?.let { session(it) }

    @Synchronized
    fun createEnrollmentToken(familyId: String): EnrollmentTokenResponse =
        newEnrollment(accounts.values.first { it.family.id == familyId }.family)

    /** Every access token issued so far answers 401 from now on; refresh tokens stay valid. */
    @Synchronized
    fun expireAccessTokens() {
        minValidSerial = nextSerial
    }

    @Synchronized
    fun revokeRefreshTokens() = refreshTokens.clear()

    @Synchronized
    fun isRefreshTokenValid(token: String): Boolean = refreshTokens[token]?.let { it.expiresAt > now() } == true

    /** Used by the child's phone: spends the single-use token and adds the device to its family. */
    @Synchronized
    fun enrollDevice(token: String, name: String, model: String?, osVersion: String?): DeviceDto {
        val enrollment = requireNotNull(enrollments[token]?.takeIf { !it.used && it.expiresAt > now() }) {
            "enrollment token unknown, used or expired"
        }
        enrollment.used = true
        val at = now().toString()
        val dto = DeviceDto(
            id = newId(), name = name, model = model, osVersion = osVersion,
            deviceOwnerConfirmed = true, lastSeenAt = at, consentAt = at,
        )
        devices[dto.id] = Device(enrollment.family, dto)
        return dto
    }

    @Synchronized
    internal fun <T> onDevice(deviceId: String, block: (Device) -> T): T =
        block(devices[deviceId] ?: error("no device $deviceId"))

    @Synchronized
    private fun serve(request: RecordedRequest): MockResponse {
        requests += request
        val path = request.requestUrl!!.encodedPath
        if (path in failingPaths) return status(failureCode)
        return try {
            val segments = path.removePrefix(basePath).trim('/').split('/')
            if (segments[0] == "auth") {
                auth(segments.getOrNull(1), request)
            } else {
                val me = caller(request) ?: return status(401)
                api(me, segments, request)
            }
        } catch (e: RuntimeException) { // bad JSON, missing fields, unparsable dates
            status(400).setBody(e.toString())
        }
    }

    private fun auth(action: String?, request: RecordedRequest): MockResponse = when (action) {
        "register" -> {
            val body = request.json<RegisterRequest>()
            val email = body.email.trim().lowercase()
            when {
                body.name.isBlank() || email.isBlank() || body.password.length !in 8..72 -> status(400)
                email in accounts -> status(409)
                else -> json(createAccount(email, body.password, body.name.trim()))
            }
        }
        "login" -> request.json<LoginRequest>().let { login(it.email, it.password) }?.let { json(it) } ?: status(401)
        "refresh" -> {
            // Rotation: the presented token is spent whether or not it was still valid.
            val grant = refreshTokens.remove(request.json<RefreshRequest>().refreshToken)
            if (grant == null || grant.expiresAt <= now()) status(401) else json(session(grant.account))
        }
        "logout" -> {
            request.json<LogoutRequest>().refreshToken?.let { refreshTokens.remove(it) }
            status(204)
        }
        "change-password" -> {
            val me = caller(request) ?: return status(401)
            val body = request.json<ChangePasswordRequest>()
            when {
                !passwordMatches(me, body.currentPassword) -> status(401)
                body.newPassword.length !in 8..72 -> status(400)
                else -> {
                    me.salt = randomBytes(16)
                    me.hash = hash(body.newPassword, me.salt)
                    me.version++
                    refreshTokens.values.removeIf { it.account === me }
                    json(session(me))
                }
            }
        }
        else -> status(404)
    }

    private fun api(me: Account, segments: List<String>, request: RecordedRequest): MockResponse {
        val method = request.method
        when {
            segments == listOf("devices") && method == "GET" ->
                return json(devices.values.filter { it.family === me.family }.map { it.dto })
            segments == listOf("enrollment-tokens") && method == "POST" -> return json(newEnrollment(me.family))
            segments[0] == "families" && segments.getOrNull(1) == me.family.id ->
                return familyRoute(me.family, "$method ${segments.drop(2).joinToString("/")}", request)
            segments[0] != "devices" || segments.size < 2 -> return status(404)
        }
        // Another family's device answers as if it did not exist.
        val device = devices[segments[1]]?.takeIf { it.family === me.family } ?: return status(404)
        val rest = segments.drop(2)
        val route = rest.mapIndexed { i, part -> if (i == 1 && rest[0] in ID_COLLECTIONS) "*" else part }
        return deviceRoute(device, "$method ${route.joinToString("/")}", rest.getOrNull(1).orEmpty(), request)
    }

    private fun familyRoute(family: Family, route: String, request: RecordedRequest): MockResponse = when (route) {
        "GET alerts" -> {
            val limit = request.requestUrl!!.queryParameter("limit")?.toInt() ?: Int.MAX_VALUE
            json(family.alerts.sortedByDescending { Instant.parse(it.occurredAt) }.take(limit))
        }
        "POST alerts/read-all" -> {
            val before = request.json<MarkAllReadRequest>().before?.let { Instant.parse(it) }
            val readAt = now().toString()
            family.alerts.replaceAll {
                if (it.readAt == null && (before == null || Instant.parse(it.occurredAt) <= before)) it.copy(readAt = readAt) else it
            }
            status(204)
        }
        else -> status(404)
    }

    private fun deviceRoute(d: Device, route: String, id: String, request: RecordedRequest): MockResponse = when (route) {
        "PATCH " -> {
            val name = request.json<RenameDeviceRequest>().name.trim()
            if (name.isEmpty() || name.length > 100) status(400) else json(d.dto.copy(name = name).also { d.dto = it })
        }
        "DELETE " -> {
            devices.remove(d.dto.id)
            status(204)
        }
        "GET geofences" -> json(d.geofences.values.toList())
        "POST geofences" -> json(saveGeofence(d, newId(), request.json<GeofenceRequest>()))
        "PUT geofences/*" -> if (id in d.geofences) json(saveGeofence(d, id, request.json<GeofenceRequest>())) else status(404)
        "DELETE geofences/*" -> status(if (d.geofences.remove(id) != null) 204 else 404)
        // No schedule yet is a successful empty answer, which BedtimeViewModel shows as defaults.
        "GET bedtime" -> d.bedtime?.let { json(it) } ?: status(204)
        "PUT bedtime" -> {
            val body = request.json<BedtimeScheduleRequest>()
            require(body.startMinuteOfDay in 0 until 1440 && body.endMinuteOfDay in 0 until 1440)
            val dto = BedtimeScheduleDto(
                d.bedtime?.id ?: newId(), body.enabled, body.startMinuteOfDay, body.endMinuteOfDay, body.daysOfWeekMask,
            )
            json(dto.also { d.bedtime = it })
        }
        "GET apps" -> json(d.apps)
        "GET app-policies" -> json(d.policies.values.toList())
        "PUT app-policies" -> {
            val body = request.json<UpsertAppPolicyRequest>()
            val dto = AppPolicyDto(
                d.policies[body.packageName]?.id ?: newId(), body.packageName, body.blocked,
                body.dailyLimitMinutes, body.blockedUntil,
            )
            json(dto.also { d.policies[body.packageName] = it })
        }
        "DELETE app-policies/*" -> status(if (d.policies.values.removeIf { it.id == id }) 204 else 404)
        "GET usage" -> json(d.usage[request.requestUrl!!.queryParameter("date") ?: LocalDate.now(TASHKENT).toString()].orEmpty())
        "GET location/latest" -> d.locations.maxByOrNull { Instant.parse(it.capturedAt) }?.let { json(it) } ?: status(404)
        "GET location/history" -> {
            val from = bound(request.requestUrl!!.queryParameter("from"), end = false)
            val to = bound(request.requestUrl!!.queryParameter("to"), end = true)
            json(
                d.locations.filter {
                    val at = Instant.parse(it.capturedAt)
                    (from == null || at >= from) && (to == null || at <= to)
                }.sortedBy { Instant.parse(it.capturedAt) },
            )
        }
        "GET location/dates" ->
            json(d.locations.map { Instant.parse(it.capturedAt).atZone(TASHKENT).toLocalDate().toString() }.distinct().sorted())
        "POST commands" -> {
            val body = request.json<SetDeviceCommandRequest>()
            require(body.type.isNotBlank())
            d.commands += CommandSummaryDto(id = newId(), type = body.type, param = body.param, status = PENDING, createdAt = now().toString())
            status(204)
        }
        "GET commands" -> {
            val pending = d.commands.firstOrNull { it.status != ACKED }
            val last = d.commands.lastOrNull { it.status == ACKED }
            json(CommandStatusDto(pending?.type, pending?.createdAt, last?.result, last?.ackedAt, d.commands.reversed()))
        }
        "GET foreground-app" -> d.foreground?.let { json(it) } ?: status(404)
        "GET calls" -> json(d.calls.sortedByDescending { Instant.parse(it.occurredAt) })
        "GET calls/contacts" -> json(
            d.calls.groupBy { it.phoneNumber }.map { (number, calls) ->
                CallContactSummaryDto(
                    phoneNumber = number,
                    contactName = calls.firstNotNullOfOrNull { it.contactName },
                    callCount = calls.size,
                    totalDurationSeconds = calls.sumOf { it.durationSeconds },
                    lastCallAt = calls.maxBy { Instant.parse(it.occurredAt) }.occurredAt,
                )
            }.sortedByDescending { Instant.parse(it.lastCallAt) },
        )
        "GET screen-captures" -> json(d.captures.map { it.first }.sortedByDescending { Instant.parse(it.capturedAt) })
        "GET screen-captures/*/image" -> d.captures.firstOrNull { it.first.id == id }
            ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it.second)) }
            ?: status(404)
        else -> status(404)
    }

    private fun saveGeofence(d: Device, id: String, body: GeofenceRequest): GeofenceDto {
        require(body.name.isNotBlank() && body.radiusMeters > 0)
        val dto = GeofenceDto(
            id, body.name, body.centerLat, body.centerLng, body.radiusMeters, body.alertOnEnter, body.alertOnExit, d.dto.id,
        )
        return dto.also { d.geofences[id] = it }
    }

    /** A yyyy-MM-dd bound covers that whole Tashkent day; anything else is an instant. */
    private fun bound(value: String?, end: Boolean): Instant? = when {
        value == null -> null
        value.length == 10 -> LocalDate.parse(value).plusDays(if (end) 1 else 0)
            .atStartOfDay(TASHKENT).toInstant().minusNanos(if (end) 1 else 0)
        else -> Instant.parse(value)
    }

    private fun newEnrollment(family: Family): EnrollmentTokenResponse {
        val token = b64(randomBytes(12))
        val expiresAt = now().plusSeconds(enrollmentTokenTtlSeconds)
        enrollments[token] = Enrollment(family, expiresAt)
        return EnrollmentTokenResponse(token, expiresAt.toString())
    }

    /** A signed JWT (HS256) plus a new refresh token. */
    private fun session(account: Account): AuthResponse {
        val issuedAt = now()
        val expiresAt = issuedAt.plusSeconds(accessTokenTtlSeconds)
        val claims = mapOf(
            "sub" to account.id, "familyId" to account.family.id, "iat" to issuedAt.epochSecond,
            "exp" to expiresAt.epochSecond, "ver" to account.version, "jti" to nextSerial++,
        )
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(gson.toJson(claims).toByteArray())
        val refreshToken = b64(randomBytes(32))
        refreshTokens[refreshToken] = Grant(account, issuedAt.plusSeconds(refreshTokenTtlSeconds))
        return AuthResponse(
            accessToken = "$unsigned.${b64(sign(unsigned))}",
            refreshToken = refreshToken,
            accessTokenExpiresAt = expiresAt.toString(),
            user = AuthUserDto(account.id, account.email, account.name),
            family = AuthFamilyDto(account.family.id, account.family.name),
        )
    }

    /** The account of a valid, unexpired bearer token, else null. */
    private fun caller(request: RecordedRequest): Account? {
        val parts = request.getHeader("Authorization")?.removePrefix("Bearer ")?.split('.') ?: return null
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}"), signature)) return null
        val claims = gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java)
        if (claims["exp"].asLong <= now().epochSecond || claims["jti"].asLong < minValidSerial) return null
        return accounts.values.firstOrNull { it.id == claims["sub"].asString && it.version == claims["ver"].asInt }
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun passwordMatches(account: Account, password: String) =
        MessageDigest.isEqual(hash(password, account.salt), account.hash)

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun randomBytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }
    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun newId() = UUID.randomUUID().toString()
    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    private inline fun <reified T> RecordedRequest.json(): T =
        gson.fromJson(body.clone().readUtf8(), T::class.java) ?: throw JsonParseException("empty body")

    private fun json(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    companion object {
        const val PENDING = "PENDING"
        const val DELIVERED = "DELIVERED"
        const val ACKED = "ACKED"
        val TASHKENT: ZoneId = ZoneId.of("Asia/Tashkent")
        private val ID_COLLECTIONS = setOf("geofences", "app-policies", "screen-captures")
    }
}
