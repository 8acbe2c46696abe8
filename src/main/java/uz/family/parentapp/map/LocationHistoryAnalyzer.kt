/*
 * Finds where a tracked device stayed put and which recorded point a map tap refers to.
 * detectStops scans the points in list order, grows a cluster while points stay within the radius
 * of the cluster's first point, and keeps it as a LocationStop if its first-to-last capture time
 * is long enough. haversineMeters supplies every distance here. covers and durationMinutes read a
 * stop's stored timestamp strings back into epoch milliseconds. findNearestPoint snaps a tap to
 * the closest point. A timestamp that fails to parse drops the candidate stop, makes covers return
 * false and makes durationMinutes return zero.
 */
package uz.family.parentapp.map

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import uz.family.parentapp.common.LatLng
import uz.family.parentapp.util.TimeUtils

private const val STOP_RADIUS_METERS = 100.0
private const val STOP_MIN_DURATION_MS = 300_000L   // 5 минут
private const val TAP_SNAP_METERS = 80.0

/** Жуфт координата орасидаги масофа (метер). Haversine формуласи. */
fun haversineMeters(a: LatLng, b: LatLng): Double {
    val R = 6_371_000.0
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2).let { it * it } +
        cos(lat1) * cos(lat2) * sin(dLng / 2).let { it * it }
    // h is the haversine term, so this is the central angle times the mean Earth radius in meters.
    return R * 2 * atan2(sqrt(h), sqrt(1 - h))
}

/**
 * Эргашма нуқталардан "тўхтаб қолишлар"ни (≥5 дақика, биринчи нуқтадан
 * ≤100 м радиус ичида) ажратади. Ҳар бир кластер маркази сифатида
 * кластер нуқталарининг ўртача координатаси олинади.
 */
fun detectStops(points: List<TimedLocationPoint>): List<LocationStop> {
    if (points.size < 2) return emptyList()
    val stops = mutableListOf<LocationStop>()
    var i = 0
    while (i < points.size - 1) {
        var j = i + 1
        // Growth stops at the first point beyond the radius, so a later point that comes back
        // close is not added to this cluster.
        while (j < points.size &&
            haversineMeters(points[i].position, points[j].position) <= STOP_RADIUS_METERS
        ) {
            j++
        }
        val last = j - 1
        if (last > i) {
            val startMs = TimeUtils.parseInstantOrNull(points[i].capturedAt)?.toEpochMilli()
            val endMs = TimeUtils.parseInstantOrNull(points[last].capturedAt)?.toEpochMilli()
            // For example, if points 0 to 3 are within 100 m of point 0 and point 4 is 150 m away,
            // then j is 4 and last is 3. This becomes a stop only if point 3 was captured at least
            // 300000 ms after point 0.
            if (startMs != null && endMs != null && endMs - startMs >= STOP_MIN_DURATION_MS) {
                val cluster = points.subList(i, j)
                stops += LocationStop(
                    center = LatLng(
                        latitude = cluster.map { it.position.latitude }.average(),
                        longitude = cluster.map { it.position.longitude }.average()
                    ),
                    startCapturedAt = points[i].capturedAt,
                    endCapturedAt = points[last].capturedAt,
                    pointCount = cluster.size
                )
                // Scanning resumes after the cluster, so stops never share points. A rejected
                // start moves on by only one point.
                i = j
                continue
            }
        }
        i++
    }
    return stops
}

/** Тўхтаб қолиш интервалига тушадими ёки йўқми. */
fun LocationStop.covers(point: TimedLocationPoint): Boolean {
    val t = TimeUtils.parseInstantOrNull(point.capturedAt)?.toEpochMilli() ?: return false
    val s = TimeUtils.parseInstantOrNull(startCapturedAt)?.toEpochMilli() ?: return false
    val e = TimeUtils.parseInstantOrNull(endCapturedAt)?.toEpochMilli() ?: return false
    // Both ends of the range are inclusive.
    return t in s..e
}

/** Тўхтаб қолиш давомийлиги (дақиқа). */
fun LocationStop.durationMinutes(): Long {
    val s = TimeUtils.parseInstantOrNull(startCapturedAt)?.toEpochMilli() ?: return 0
    val e = TimeUtils.parseInstantOrNull(endCapturedAt)?.toEpochMilli() ?: return 0
    // Integer division truncates, so 299999 ms gives 4 minutes.
    return (e - s) / 60_000
}

/**
 * Xaritada bosilgan nuqtaga eng yaqin tarix nuqtasini topadi
 * (масофа чегараси [TAP_SNAP_METERS] ичида). Йўқ бўлса — null.
 */
fun findNearestPoint(
    points: List<TimedLocationPoint>,
    tap: LatLng
): TimedLocationPoint? {
    // An empty list returns null here before any distance check.
    val nearest = points.minByOrNull { haversineMeters(it.position, tap) } ?: return null
    return if (haversineMeters(nearest.position, tap) <= TAP_SNAP_METERS) nearest else null
}
