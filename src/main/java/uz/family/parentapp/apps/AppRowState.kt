package uz.family.parentapp.apps

import java.time.Instant
import uz.family.parentapp.network.model.AppPolicyDto
import uz.family.parentapp.util.TimeUtils

/**
 * One row of the application list: which app, what its [AppPolicyDto] says,
 * and how much time it has been used today.
 */
data class AppRowState(
    val packageName: String,
    val label: String,
    val policy: AppPolicyDto?,
    val minutesUsedToday: Int
) {
    /**
     * True once `blockedUntil` has passed; the block is then no longer
     * shown, even if `blocked` is still set.
     */
    val blockExpired: Boolean
        get() = policy?.blockedUntil
            ?.let(TimeUtils::parseInstantOrNull)
            ?.isBefore(Instant.now()) == true

    /**
     * Blocked only when the policy sets blocked and blockedUntil has not passed. A null policy
     * means not blocked; a missing blockedUntil, or one that parses to null, never counts as
     * expired, so the block stays in force.
     */
    val effectivelyBlocked: Boolean
        get() = policy?.blocked == true && !blockExpired

    /** "<time> gacha" — null when not blocked or no end time is set. */
    val blockedUntilLabel: String?
        get() = policy?.blockedUntil
            ?.takeIf { effectivelyBlocked }
            ?.let { "${TimeUtils.clock(it)} gacha" }
}
