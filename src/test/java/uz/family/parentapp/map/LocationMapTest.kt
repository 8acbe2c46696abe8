/*
 * Checks the location map screen. openMap signs in, enrolls a ChildPhone, runs the caller's
 * reports, then opens the device's location tab. Assertions read Compose nodes as well as the
 * osmdroid MapView found by walking the activity's views, since markers and polygons are view
 * overlays. Past days are built in TASHKENT's zone so they match the day picker. Polling is driven
 * by idling the main looper and counted from the backend's request log.
 */
package uz.family.parentapp.map

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.shadows.ShadowLooper
import uz.family.parentapp.AppTest
import uz.family.parentapp.BuildConfig
import uz.family.parentapp.stubs.ChildPhone
import uz.family.parentapp.stubs.FakeFamilyBackend.Companion.TASHKENT
import uz.family.parentapp.util.TimeUtils

class LocationMapTest : AppTest() {
    private val phone = ChildPhone(backend)
    private val lat = 41.311081
    private val lng = 69.240562 // the map's default centre, where a tap at the centre lands

    /**
     * Reports run after enroll, since each needs a device id, and before launch, so the first load
     * sees them.
     */
    private fun openMap(report: ChildPhone.() -> Unit = {}) {
        phone.enroll(backend.createEnrollmentToken(signIn().family!!.id).token)
        phone.report()
        launch()
        waitForText(phone.name)
        click(phone.name)
        waitForText("Xarita va tarix")
        click("Joylashuv")
    }

    /**
     * Wall-clock h:m on the day daysAgo before today in TASHKENT; at(1, 12, 0) is noon yesterday
     * there.
     */
    private fun at(daysAgo: Long, h: Int, m: Int): Instant =
        LocalDate.now(TASHKENT).minusDays(daysAgo).atTime(LocalTime.of(h, m)).atZone(TASHKENT).toInstant()

    /**
     * Counts logged requests to the latest-location endpoint; every logged request is expected to
     * have a path.
     */
    private fun latestCalls() = backend.requests.count { it.path!!.endsWith("/location/latest") }

    /**
     * Runs the main looper's scheduled work for that much simulated time, which fires the screen's
     * delayed polls.
     */
    private fun poll(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    private fun mapView(): MapView {
        var found: MapView? = null
        // Depth-first over the decor view; a later MapView overwrites an earlier one, and the !!
        // below fails the test when none is found.
        fun search(v: View) {
            if (v is MapView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { search(v.getChildAt(it)) }
        }
        scenario!!.onActivity { search(it.window.decorView) }
        return found!!
    }

    @Test fun liveLocationShowsMarkerAndFreshCard() {
        openMap { reportLocation(lat, lng) }
        waitForText("Oxirgi ma'lum joylashuv")
        rule.onNodeWithText("Yangi").assertExists()
        rule.onNodeWithText("Yangilandi: hozirgina").assertExists()
        // Exactly one Marker overlay is expected for a single live point.
        val marker = mapView().overlays.filterIsInstance<Marker>().single()
        assertEquals("Vaqt: hozirgina", marker.snippet)
        assertEquals(lat, marker.position.latitude, 1e-9)
    }

    @Test fun pollsOnlyWhileStarted() {
        // Twenty minutes old, so the card starts stale; the fresh report that follows must be
        // picked up by polling.
        openMap { reportLocation(lat, lng, time = Instant.now().minusSeconds(20 * 60)) }
        waitForText("Eskirgan")
        phone.reportLocation(lat, lng)
        pollUntil("Yangi", 30)
        scenario!!.moveToState(Lifecycle.State.CREATED)
        Thread.sleep(300)
        // Counted after a real-time pause so requests still in flight have landed; the count must
        // not move across 120 s of looper time while stopped.
        val stopped = latestCalls()
        poll(120)
        Thread.sleep(300)
        assertEquals(stopped, latestCalls())
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        // Returning to RESUMED must bring at least one more call within 5 s.
        rule.waitUntil(5_000) { latestCalls() > stopped }
    }

    @Test fun noLocationShowsHintServerErrorShowsErrorCard() {
        openMap()
        waitForText("xarita avtomatik ochiladi", substring = true)
        rule.onNodeWithText("Serverda xatolik", substring = true).assertDoesNotExist()
        // Takes BASE_URL's path so the failing entries match the paths the backend logs for both
        // location endpoints.
        val base = URI(BuildConfig.BASE_URL).path.trimEnd('/') + "/devices/${phone.deviceId}/location/"
        backend.failingPaths += listOf(base + "latest", base + "history")
        // Both location calls now fail, and a poll must surface the server-error text.
        pollUntil("Serverda xatolik, keyinroq urinib ko'ring", 30)
    }

    @Test fun pastDayShowsOnlyItsPointsAndStopsAndInspector() {
        val day = LocalDate.now(TASHKENT).minusDays(1)
        openMap {
            reportLocation(lat + 0.01, lng, time = at(2, 12, 0)) // an earlier day
            reportLocation(lat + 0.02, lng, time = at(2, 13, 0))
            reportLocation(lat + 0.01, lng + 0.01, accuracy = 150.0, time = at(1, 9, 0))
            reportLocation(lat + 0.02, lng + 0.02, accuracy = 151.0, time = at(1, 9, 30)) // dropped
            // Yesterday keeps four points: 9:00 at 150 m accuracy, then 12:00, 12:05 and 12:10.
            // The last three stay within about 22 m (0.0002° of latitude) for 10 minutes, which
            // makes the single stop asserted below.
            reportLocation(lat, lng, accuracy = 10.0, battery = 80, time = at(1, 12, 0))
            reportLocation(lat + 0.0002, lng, time = at(1, 12, 5))
            reportLocation(lat, lng, accuracy = 12.0, time = at(1, 12, 10))
            // A current point, so today's view is live again after returning to it.
            reportLocation(lat, lng)
        }
        waitForText("Oxirgi ma'lum joylashuv")
        rule.onNodeWithContentDescription("Tarixni tanlash").performClick()
        waitForText("Kecha")
        // The picker also lists the day before yesterday by its day-month label.
        rule.onNodeWithText(TimeUtils.dayMonth(day.minusDays(1))).assertExists()
        click("Kecha")
        waitForText("4 ta nuqta • Nuqtani bosib vaqtini ko'ring")
        rule.onNodeWithText("1 to'xtash").assertExists()
        assertEquals(1, mapView().overlays.count { it is Polygon })
        // The map centre is the 12:00 point, so the tap opens the inspector on it with its time,
        // 10 m accuracy and 80% battery.
        rule.onNodeWithTag("map").performTouchInput { click(center) }
        poll(1)
        waitForText("Bu yerda taxminan 10 daqiqa bo'lgan")
        rule.onNodeWithText("12:00, ${TimeUtils.dayMonth(day)}").assertExists()
        rule.onNodeWithText("Aniqlik: ~10 m").assertExists()
        rule.onNodeWithText("Batareya: 80%").assertExists()
        click("Yopish")
        rule.onNodeWithContentDescription("Tarixni tanlash").performClick()
        waitForText("Bugun")
        click("Bugun")
        waitForText("Oxirgi ma'lum joylashuv")
        rule.onNodeWithText("Jonli").assertExists()
    }

    @Test fun slowerLoadOfEarlierChosenDayDoesNotOverwriteLaterChoice() {
        val twoDaysAgo = LocalDate.now(TASHKENT).minusDays(2)
        openMap {
            reportLocation(lat, lng, time = at(2, 12, 0))
            reportLocation(lat, lng, time = at(1, 12, 0))
            reportLocation(lat + 0.01, lng, time = at(1, 13, 0))
            reportLocation(lat, lng)
        }
        waitForText("Oxirgi ma'lum joylashuv")
        // Delays requests matching from= two days ago by 1_500, so that day's answer lands after
        // yesterday's.
        backend.delays["from=$twoDaysAgo"] = 1_500
        rule.onNodeWithContentDescription("Tarixni tanlash").performClick()
        waitForText("Kecha")
        click(TimeUtils.dayMonth(twoDaysAgo))
        rule.onNodeWithContentDescription("Tarixni tanlash").performClick()
        waitForText("Kecha")
        click("Kecha")
        // Yesterday has two points, at 12:00 and 13:00.
        waitForText("2 ta nuqta • Nuqtani bosib vaqtini ko'ring")
        Thread.sleep(2_000) // the earlier day's answer arrives
        poll(1)
        // The late one-point answer for two days ago must not replace yesterday's two points.
        rule.onNodeWithText("2 ta nuqta • Nuqtani bosib vaqtini ko'ring").assertExists()
    }
}
