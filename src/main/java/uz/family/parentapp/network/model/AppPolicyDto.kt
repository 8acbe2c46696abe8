/*
 * Holds a per-package app rule: a block flag, an optional daily limit and a block end.
 */
package uz.family.parentapp.network.model

data class AppPolicyDto(
    val id: String,
    val packageName: String,
    val blocked: Boolean,
    val dailyLimitMinutes: Int? = null,
    val blockedUntil: String? = null,
)
