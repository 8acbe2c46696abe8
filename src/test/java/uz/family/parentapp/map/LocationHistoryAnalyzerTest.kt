/*
 * Unit tests for the history helpers detectStops, LocationStop.covers, durationMinutes and
 * findNearestPoint; no app or backend is started. Points lie on a meridian north of a fixed base,
 * so their spacing equals the given metres on a sphere of 6,371 km radius. Times are ISO strings
 * offset from t0.
 */
package uz.family.parentapp.map

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.family.parentapp.common.LatLng

class LocationHistoryAnalyzerTest {
    private val t0 = Instant.parse("2025-03-01T08:00:00Z")
    private val base = LatLng(41.3, 69.2)

    /** A point [north] metres north of base, [sec] seconds after t0. */
    private fun p(north: Double, sec: Long) =
        TimedLocationPoint(LatLng(base.latitude + Math.toDegrees(north / 6_371_000.0), base.longitude), t(sec))

    /**
     * ISO-8601 text, the form the helpers parse; a negative sec gives a time before t0.
     */
    private fun t(sec: Long) = t0.plusSeconds(sec).toString()
    /**
     * A stop at base with pointCount 2; only its time bounds matter for covers and
     * durationMinutes.
     */
    private fun stop(from: String, to: String) = LocationStop(base, from, to, 2)

    @Test fun detectStopsEdges() {
        assertTrue(detectStops(emptyList()).isEmpty())
        assertTrue(detectStops(listOf(p(0.0, 0))).isEmpty())
        // exactly 5 minutes within 99.9 m is a stop centred on the average
        val s = detectStops(listOf(p(0.0, 0), p(99.9, 300))).single()
        assertEquals(2, s.pointCount)
        // The centre is the mean of 0 and 99.9 m, that is 49.95 m north.
        assertEquals(p(49.95, 0).position.latitude, s.center.latitude, 1e-9)
        // 299 s is one second short of 5 minutes; the next case fails on distance, 100.1 m, even
        // over 600 s.
        assertTrue(detectStops(listOf(p(0.0, 0), p(50.0, 299))).isEmpty())
        assertTrue(detectStops(listOf(p(0.0, 0), p(100.1, 600))).isEmpty())
        // radius from the anchor: drift ends the first cluster, the anchor slides by one
        val drift = detectStops(listOf(p(0.0, 0), p(60.0, 200), p(120.0, 400), p(150.0, 700))).single()
        // Anchored at 0 s, the 120 m point is out of range after only 200 s, so no stop. Anchored
        // at 60 m, the 120 m and 150 m points are 60 and 90 m away over 500 s, giving three
        // points.
        assertEquals(t(200) to t(700), drift.startCapturedAt to drift.endCapturedAt)
        assertEquals(3, drift.pointCount)
        // stops never overlap; a second cluster starts after the first
        val two = detectStops(listOf(p(0.0, 0), p(10.0, 300), p(20.0, 620), p(1000.0, 700), p(1010.0, 1000)))
        // 0, 10 and 20 m span 620 s; the 1000 m point breaks that cluster and anchors the second
        // with 1010 m over 300 s.
        assertEquals(listOf(t(0) to t(620), t(700) to t(1000)), two.map { it.startCapturedAt to it.endCapturedAt })
        // an unreadable time skips that anchor only
        val bad = detectStops(listOf(TimedLocationPoint(base, "bad"), p(0.0, 0), p(0.0, 300))).single()
        // The unparseable point is passed over; the stop starts at the next anchor.
        assertEquals(t(0), bad.startCapturedAt)
    }

    @Test fun coversIsInclusiveAndDurationTruncates() {
        // 599 s is 9 min 59 s, which truncates to 9 minutes.
        val s = stop(t(0), t(599))
        assertTrue(s.covers(p(0.0, 0)) && s.covers(p(0.0, 599)))
        assertFalse(s.covers(p(0.0, -1)) || s.covers(p(0.0, 600)))
        assertFalse(s.covers(TimedLocationPoint(base, "bad")))
        assertFalse(stop("bad", t(599)).covers(p(0.0, 10)))
        assertEquals(9, s.durationMinutes())
        assertEquals(10, stop(t(0), t(600)).durationMinutes())
        assertEquals(0, stop(t(0), "bad").durationMinutes())
    }

    @Test fun findNearestPointWithin80Metres() {
        assertNull(findNearestPoint(emptyList(), base))
        val near = p(79.9, 0)
        // 79.9 m and 79.95 m are both under 80 m; the nearer one is returned as the same instance.
        assertSame(near, findNearestPoint(listOf(p(200.0, 0), near, p(-79.95, 0)), base))
        // 80.1 m is just past the limit, so nothing is returned.
        assertNull(findNearestPoint(listOf(p(80.1, 0), p(-300.0, 0)), base))
    }
}
