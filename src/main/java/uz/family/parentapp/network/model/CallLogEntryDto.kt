/*
 * Holds one call log entry; contactName may be null, and occurredAt is kept as text.
 */
package uz.family.parentapp.network.model

data class CallLogEntryDto(
    val id: String,
    val phoneNumber: String,
    val contactName: String?,
    val type: String,
    val durationSeconds: Int,
    val occurredAt: String,
)
