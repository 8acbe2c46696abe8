package uz.family.parentapp.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import uz.family.parentapp.network.model.AlertDto
import uz.family.parentapp.network.model.AppPolicyDto
import uz.family.parentapp.network.model.AppUsageDto
import uz.family.parentapp.network.model.AuthResponse
import uz.family.parentapp.network.model.BedtimeScheduleDto
import uz.family.parentapp.network.model.BedtimeScheduleRequest
import uz.family.parentapp.network.model.CallContactSummaryDto
import uz.family.parentapp.network.model.CallLogEntryDto
import uz.family.parentapp.network.model.ChangePasswordRequest
import uz.family.parentapp.network.model.CommandStatusDto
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
import uz.family.parentapp.network.model.RegisterRequest
import uz.family.parentapp.network.model.RenameDeviceRequest
import uz.family.parentapp.network.model.ScreenCaptureDto
import uz.family.parentapp.network.model.SetDeviceCommandRequest
import uz.family.parentapp.network.model.UpsertAppPolicyRequest

/**
 * The family backend's REST API, relative to BuildConfig.BASE_URL. Sign-in calls live under
 * auth/, which TokenAuthenticator never answers with a refresh; every other call needs the bearer
 * token and sees only the caller's family. Dates are yyyy-MM-dd (Tashkent), times ISO-8601 instants.
 */
interface ApiService {

    /**
     * Needs no bearer token and returns the tokens of a new session. A non-2xx status throws
     * HttpException, as for every call here that returns its body type directly.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    /**
     * Returns the raw Response, so a non-2xx status does not throw until ensureSuccess is called.
     */
    @POST("auth/logout")
    suspend fun logout(@Body request: LogoutRequest): Response<Unit>

    /** A 401 here means a wrong current password; other sessions end, this one gets new tokens. */
    @POST("auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): AuthResponse

    /**
     * The devices of the caller's family.
     */
    @GET("devices")
    suspend fun getDevices(): List<DeviceDto>

    /**
     * Returns the device as stored after the rename.
     */
    @PATCH("devices/{deviceId}")
    suspend fun renameDevice(@Path("deviceId") deviceId: String, @Body request: RenameDeviceRequest): DeviceDto

    /**
     * Like every Response<Unit> call, a failure status is reported only through ensureSuccess.
     */
    @DELETE("devices/{deviceId}")
    suspend fun deleteDevice(@Path("deviceId") deviceId: String): Response<Unit>

    /**
     * Sends no request body.
     */
    @POST("enrollment-tokens")
    suspend fun createEnrollmentToken(): EnrollmentTokenResponse

    /**
     * The zones of one device, each with the server id used as its list key.
     */
    @GET("devices/{deviceId}/geofences")
    suspend fun getGeofences(@Path("deviceId") deviceId: String): List<GeofenceDto>

    /**
     * Returns the stored zone, including the id the server assigned.
     */
    @POST("devices/{deviceId}/geofences")
    suspend fun createGeofence(@Path("deviceId") deviceId: String, @Body request: GeofenceRequest): GeofenceDto

    /**
     * Takes the same request body as create and returns the zone as stored.
     */
    @PUT("devices/{deviceId}/geofences/{geofenceId}")
    suspend fun updateGeofence(
        @Path("deviceId") deviceId: String,
        @Path("geofenceId") geofenceId: String,
        @Body request: GeofenceRequest,
    ): GeofenceDto

    /**
     * Deletes by geofence id within the device's path.
     */
    @DELETE("devices/{deviceId}/geofences/{geofenceId}")
    suspend fun deleteGeofence(@Path("deviceId") deviceId: String, @Path("geofenceId") geofenceId: String): Response<Unit>

    /** 204 with no body when no schedule is stored yet. */
    @GET("devices/{deviceId}/bedtime")
    suspend fun getBedtimeSchedule(@Path("deviceId") deviceId: String): Response<BedtimeScheduleDto>

    /**
     * Sends the whole schedule and returns it as stored.
     */
    @PUT("devices/{deviceId}/bedtime")
    suspend fun putBedtimeSchedule(@Path("deviceId") deviceId: String, @Body request: BedtimeScheduleRequest): BedtimeScheduleDto

    /**
     * The apps installed on the device. Policies are fetched separately.
     */
    @GET("devices/{deviceId}/apps")
    suspend fun getInstalledApps(@Path("deviceId") deviceId: String): List<InstalledAppDto>

    /**
     * Only apps with a stored policy appear here.
     */
    @GET("devices/{deviceId}/app-policies")
    suspend fun getAppPolicies(@Path("deviceId") deviceId: String): List<AppPolicyDto>

    /** Creates or replaces the policy for request.packageName. */
    @PUT("devices/{deviceId}/app-policies")
    suspend fun upsertAppPolicy(@Path("deviceId") deviceId: String, @Body request: UpsertAppPolicyRequest): AppPolicyDto

    /**
     * Deletes by policy id, not by package name.
     */
    @DELETE("devices/{deviceId}/app-policies/{policyId}")
    suspend fun deleteAppPolicy(@Path("deviceId") deviceId: String, @Path("policyId") policyId: String): Response<Unit>

    /**
     * date is one yyyy-MM-dd day in Tashkent time, not an instant.
     */
    @GET("devices/{deviceId}/usage")
    suspend fun getAppUsage(@Path("deviceId") deviceId: String, @Query("date") date: String): List<AppUsageDto>

    /** 404 when the device has reported no location yet. */
    @GET("devices/{deviceId}/location/latest")
    suspend fun getLatestLocation(@Path("deviceId") deviceId: String): Response<LocationDto>

    /** Oldest first; from and to are inclusive dates (or instants), a null bound is open. */
    @GET("devices/{deviceId}/location/history")
    suspend fun getLocationHistory(
        @Path("deviceId") deviceId: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): List<LocationDto>

    /** The dates that have at least one point. */
    @GET("devices/{deviceId}/location/dates")
    suspend fun getLocationDates(@Path("deviceId") deviceId: String): List<String>

    /** Newest first. */
    @GET("families/{familyId}/alerts")
    suspend fun getAlerts(@Path("familyId") familyId: String, @Query("limit") limit: Int): List<AlertDto>

    /**
     * Addressed by familyId, not deviceId, so it covers the alerts of the whole family.
     */
    @POST("families/{familyId}/alerts/read-all")
    suspend fun markAllAlertsRead(@Path("familyId") familyId: String, @Body body: MarkAllReadRequest): Response<Unit>

    /**
     * Returns only a status. Use ensureSuccess to learn whether the command was accepted.
     */
    @POST("devices/{deviceId}/commands")
    suspend fun setDeviceCommand(@Path("deviceId") deviceId: String, @Body request: SetDeviceCommandRequest): Response<Unit>

    /**
     * Returns the command state of the device as a DTO.
     */
    @GET("devices/{deviceId}/commands")
    suspend fun getCommandStatus(@Path("deviceId") deviceId: String): CommandStatusDto

    /** 404 when the device has reported no foreground app yet. */
    @GET("devices/{deviceId}/foreground-app")
    suspend fun getForegroundApp(@Path("deviceId") deviceId: String): Response<ForegroundAppDto>

    /** Newest first. */
    @GET("devices/{deviceId}/calls")
    suspend fun getCallLogs(@Path("deviceId") deviceId: String): List<CallLogEntryDto>

    /**
     * The calls screen keys these by phone number, so each number is expected only once.
     */
    @GET("devices/{deviceId}/calls/contacts")
    suspend fun getCallContacts(@Path("deviceId") deviceId: String): List<CallContactSummaryDto>

    /** Newest first. */
    @GET("devices/{deviceId}/screen-captures")
    suspend fun getScreenCaptures(@Path("deviceId") deviceId: String): List<ScreenCaptureDto>

    /**
     * The raw image bytes as a stream. The ResponseBody must be closed after reading, or the
     * connection is held open.
     */
    @GET("devices/{deviceId}/screen-captures/{captureId}/image")
    suspend fun getScreenCaptureImage(@Path("deviceId") deviceId: String, @Path("captureId") captureId: String): ResponseBody
}
