/*
 * Keeps the signed-in session (access and refresh tokens, expiry, family, user and email) plus a
 * display name and a last-notified alert marker in one encrypted preferences file opened once at
 * construction. open() builds the file and, if that throws, deletes it and builds it again, so
 * unreadable data ends up as a fresh, logged-out store. Whole-session writes, token writes and
 * clear() hold the instance lock and commit synchronously, while the two var setters write with
 * apply() and take no lock. Reads go straight to the preferences, with null or 0 as the default.
 */
package uz.family.parentapp.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores the session in encrypted SharedPreferences: keys are encrypted with AES-256-SIV,
 * values with AES-256-GCM, under an AES-256-GCM master key.
 */
class SecureTokenStore(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Declared after appContext because property initializers run in order and open() reads it.
     */
    private val prefs: SharedPreferences = open()

    private fun create(): SharedPreferences {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Open the store, recovering from a corrupt or undecryptable file instead of crashing.
     * A session that cannot be read is simply logged out; the user signs in again.
     */
    private fun open(): SharedPreferences =
        try {
            create()
        } catch (error: Exception) {
            Log.e(TAG, "Session store unreadable; resetting it", error)
            appContext.deleteSharedPreferences(PREFS_NAME)
            // The retry is not caught, so a second failure escapes the constructor.
            create()
        }

    /** Persist a full session in one synchronized write. */
    @Synchronized
    fun saveSession(
        accessToken: String,
        familyId: String?,
        userId: String?,
        userName: String?,
        email: String?,
        refreshToken: String? = null,
        accessTokenExpiresAtMillis: Long = 0L,
    ) {
        // Every field is written, so a null argument replaces any earlier value, and an omitted
        // expiry stores 0, the same value accessTokenExpiresAt reports when nothing is stored.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_FAMILY_ID, familyId)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_NAME, userName)
            .putString(KEY_EMAIL, email)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_ACCESS_EXPIRES_AT, accessTokenExpiresAtMillis)
            .commit() // synchronous write
    }

    /** Persist a rotated token pair in one write. */
    @Synchronized
    fun updateTokens(accessToken: String, refreshToken: String?, accessTokenExpiresAtMillis: Long) {
        // The family, user, name and email fields are left as they were.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_ACCESS_EXPIRES_AT, accessTokenExpiresAtMillis)
            .commit()
    }

    val accessToken: String? get() = prefs.getString(KEY_ACCESS_TOKEN, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH_TOKEN, null)
    val accessTokenExpiresAt: Long get() = prefs.getLong(KEY_ACCESS_EXPIRES_AT, 0L)
    val familyId: String? get() = prefs.getString(KEY_FAMILY_ID, null)
    val userId: String? get() = prefs.getString(KEY_USER_ID, null)
    val email: String? get() = prefs.getString(KEY_EMAIL, null)

    /**
     * An empty or whitespace-only token counts as logged out, the same as a missing one.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank()

    /** id самого свежего уже уведомлённого тревожного события. */
    var lastNotifiedAlertAt: String?
        get() = prefs.getString(KEY_LAST_NOTIFIED_ALERT, null)
        set(value) = prefs.edit().putString(KEY_LAST_NOTIFIED_ALERT, value).apply()

    var userName: String?
        get() = prefs.getString(KEY_USER_NAME, null)
        set(value) = prefs.edit().putString(KEY_USER_NAME, value).apply()

    /**
     * The lock makes clear wait for any saveSession or updateTokens already running, and it wipes
     * every key, including the last notified alert and the user name.
     */
    @Synchronized
    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val TAG = "SecureTokenStore"
        const val PREFS_NAME = "parent_app_secure_prefs"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"
        const val KEY_FAMILY_ID = "family_id"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_EMAIL = "email"
        const val KEY_LAST_NOTIFIED_ALERT = "last_notified_alert"
    }
}
