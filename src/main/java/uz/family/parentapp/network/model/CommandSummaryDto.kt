/*
 * Carries one command's type, status and optional parameter and result; all timestamps are plain
 * strings, and optional fields default to null.
 */
package uz.family.parentapp.network.model

data class CommandSummaryDto(
    val id: String,
    val type: String,
    val param: Int? = null,
    val status: String,
    val result: String? = null,
    val createdAt: String,
    val deliveredAt: String? = null,
    val ackedAt: String? = null,
)
