/*
 * Only packageName must be given; the other fields default to false or null when omitted.
 */
package uz.family.parentapp.network.model

data class UpsertAppPolicyRequest(
    val packageName: String,
    val blocked: Boolean = false,
    val dailyLimitMinutes: Int? = null,
    val blockedUntil: String? = null
)
