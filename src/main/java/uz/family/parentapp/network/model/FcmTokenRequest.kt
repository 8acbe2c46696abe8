/*
 * Holds a single non-null token string for a request body.
 */
package uz.family.parentapp.network.model

data class FcmTokenRequest(val fcmToken: String)
