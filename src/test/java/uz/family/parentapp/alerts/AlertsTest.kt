/*
 * Checks the alerts screen opened from the bell on the device list: ordering, relative times, the
 * unread badge, marking all read, the first-load placeholder with pull to refresh, and a session
 * without a family. An enrolled ChildPhone reports the alerts before launch. The badge is read
 * through a node that carries both the "Ogohlantirishlar" description and the count as its text.
 */
package uz.family.parentapp.alerts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.family.parentapp.AppTest

class AlertsTest : AppTest() {
    /**
     * True when some node has the alerts description together with text n, so badge("3") holds
     * while the bell shows the count 3.
     */
    private fun badge(n: String) =
        rule.onAllNodes(hasContentDescription("Ogohlantirishlar") and hasText(n)).fetchSemanticsNodes().isNotEmpty()
    private fun openAlerts() {
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Ogohlantirishlar")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Ogohlantirishlar").performClick()
    }
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test fun listsNewestFirstAndMarksAllRead() {
        val phone = enrolledPhone()
        // Two alerts in one second: "…:00Z" is the older one, "…:00.500Z" the newer.
        val t = Instant.now().minus(150, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)
        phone.reportAlert("GEOFENCE_EXIT", "Maktabdan chiqdi", t)
        val sos = phone.reportAlert("SOS", "SOS bosildi", t.plusMillis(500))
        phone.reportAlert("LOW_BATTERY", "Batareya 10%", Instant.now().minus(5, ChronoUnit.HOURS))
        launch()
        // Waiting for the count 3 before opening the list makes sure the app has seen all three
        // alerts.
        rule.waitUntil(5_000) { badge("3") }
        openAlerts()
        waitForText("Batareya 10%")
        // The SOS alert is 500 ms newer than the geofence one, and both are about 150 minutes old.
        // The battery alert at 5 hours is the oldest, so it sits lowest.
        assertTrue(top("SOS bosildi") < top("Maktabdan chiqdi") && top("Maktabdan chiqdi") < top("Batareya 10%"))
        // 150 minutes shows as "2 soat oldin" for both close alerts, so the hour count is rounded
        // down.
        rule.onAllNodesWithText("2 soat oldin").assertCountEquals(2)
        rule.onNodeWithText("5 soat oldin").assertExists()
        rule.onAllNodesWithText(phone.name).assertCountEquals(3)

        rule.onNodeWithContentDescription("Hammasini o'qilgan deb belgilash").performClick()
        rule.waitUntil(5_000) { backend.requests.any { it.path!!.endsWith("alerts/read-all") } }
        val body = backend.requests.first { it.path!!.endsWith("alerts/read-all") }.body.clone().readUtf8()
        // The read-all body carries the newest alert's occurredAt, the SOS one at t plus 500 ms.
        assertTrue(body, body.contains(sos.occurredAt))
        rule.onNodeWithContentDescription("Orqaga").performClick()
        rule.waitUntil(5_000) { !badge("3") }
        assertTrue(!badge("1") && !badge("2"))
    }

    @Test fun shimmerWhileFirstLoadThenPullToRefresh() {
        val phone = enrolledPhone()
        phone.reportAlert("SOS", "Birinchi")
        launch()
        waitForText("Bolaning telefoni")
        synchronized(backend) { // holds the stand-in, so the first load stays in flight
            openAlerts()
            rule.waitForIdle()
            // While the backend is held, only a scrollable placeholder list exists, with neither
            // the alert nor the empty message.
            rule.onNode(hasScrollToIndexAction()).assertExists()
            rule.onNodeWithText("Birinchi").assertDoesNotExist()
            rule.onNodeWithText("Ogohlantirishlar yo'q").assertDoesNotExist()
        }
        waitForText("Birinchi")
        phone.reportAlert("LOW_BATTERY", "Ikkinchi")
        // A downward swipe on the list refreshes it and brings in the alert reported after the
        // first load.
        rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitForText("Ikkinchi")
    }

    @Test fun noFamilyIdGivesMessageAndNoRequest() {
        val s = backend.createAccount(EMAIL, PASSWORD)
        // The session is saved with a null family id, so the alerts screen must stop before
        // sending any request.
        store.saveSession(s.accessToken, null, s.user?.id, s.user?.name, s.user?.email, s.refreshToken)
        launch()
        openAlerts()
        waitForText("Oila aniqlanmadi. Qaytadan kiring.")
        assertTrue(backend.requests.none { "alerts" in it.path!! })
    }
}
