/*
 * Holds call totals for one phone number: call count, total duration in seconds and last call
 * time.
 */
package uz.family.parentapp.network.model

data class CallContactSummaryDto(
    val phoneNumber: String,
    val contactName: String?,
    val callCount: Int,
    val totalDurationSeconds: Int,
    val lastCallAt: String,
)
