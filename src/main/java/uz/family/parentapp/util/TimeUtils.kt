package uz.family.parentapp.util

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Time helpers; dates and clock times are shown in Tashkent time. */
object TimeUtils {
    private val TASHKENT: ZoneId = ZoneId.of("Asia/Tashkent")
    private val HOUR_MINUTE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val MONTHS = listOf(
        "yanvar", "fevral", "mart", "aprel", "may", "iyun",
        "iyul", "avgust", "sentabr", "oktabr", "noyabr", "dekabr",
    )

    /** Source of "now"; tests may replace it with a fixed clock. */
    var clock: Clock = Clock.systemUTC()

    /** ISO-8601 instant (with Z or an offset) or null when it can't be read. */
    fun parseInstantOrNull(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        // Text that Instant.parse rejects is tried as an offset date-time before the result
        // becomes null.
        return runCatching { Instant.parse(iso) }
            .recoverCatching { OffsetDateTime.parse(iso).toInstant() }
            .getOrNull()
    }

    /** True when [lastSeenAt] lies within the last [withinMinutes] minutes (or in the future). */
    fun isRecentlyOnline(lastSeenAt: String?, withinMinutes: Long = 5): Boolean {
        val seen = parseInstantOrNull(lastSeenAt) ?: return false
        // Exactly withinMinutes ago still counts as online, because the check is "not before" the
        // cutoff.
        return !seen.isBefore(Instant.now(clock).minus(Duration.ofMinutes(withinMinutes)))
    }

    /** "hozirgina", "N daqiqa oldin", "N soat oldin" or "N kun oldin". */
    fun relativeTime(iso: String?): String {
        val then = parseInstantOrNull(iso) ?: return "noma'lum"
        // toMinutes truncates; a future time gives a negative count and so shows "hozirgina".
        val minutes = Duration.between(then, Instant.now(clock)).toMinutes()
        return when {
            minutes < 1 -> "hozirgina"
            minutes < 60 -> "$minutes daqiqa oldin"
            // Hours and days round down: 150 minutes gives "2 soat oldin", and 1439 minutes is
            // still "23 soat oldin".
            minutes < 24 * 60 -> "${minutes / 60} soat oldin"
            else -> "${minutes / (24 * 60)} kun oldin"
        }
    }

    /** Today's date in Tashkent as yyyy-MM-dd. */
    fun todayInTashkent(): String = LocalDate.now(clock.withZone(TASHKENT)).toString()

    /**
     * Null when the text is blank or can't be read.
     */
    fun toTashkent(iso: String?): ZonedDateTime? = parseInstantOrNull(iso)?.atZone(TASHKENT)

    /** "HH:mm" in Tashkent; an unreadable value is returned as it is. */
    fun clock(iso: String): String = toTashkent(iso)?.format(HOUR_MINUTE) ?: iso

    /** For example "2-mart". */
    fun dayMonth(date: LocalDate): String = "${date.dayOfMonth}-${MONTHS[date.monthValue - 1]}"
}
