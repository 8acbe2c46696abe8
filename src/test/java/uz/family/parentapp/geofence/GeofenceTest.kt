/*
 * Covers the per-device zone list and editor. Tests enroll one ChildPhone, open its zones screen
 * through the device detail, and compare the UI with the geofences stored in the fake backend. The
 * id property reads deviceId, so it works only after enroll has run. The last test drives
 * GeofenceEditorViewModel directly to check validation without any request.
 */
package uz.family.parentapp.geofence

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import uz.family.parentapp.AppTest
import uz.family.parentapp.common.LatLng
import uz.family.parentapp.network.ApiClient
import uz.family.parentapp.network.model.GeofenceDto
import uz.family.parentapp.stubs.ChildPhone

class GeofenceTest : AppTest() {
    /**
     * Created unenrolled with each test instance; enroll gives it a device id.
     */
    private val phone = ChildPhone(backend)
    private val id get() = phone.deviceId!!

    private fun enroll() = phone.enroll(backend.createEnrollmentToken(signIn().family!!.id).token)

    private fun openZones(count: Int) {
        launch()
        waitForText(phone.name)
        click(phone.name)
        // The button label carries the zone count, so waiting for it also checks the number the
        // detail screen read.
        waitForText("$count ta hudud")
        click("$count ta hudud")
    }

    private fun zones() = backend.onDevice(id) { it.geofences.values.toList() }

    private fun back() = rule.onNodeWithContentDescription("Orqaga").performClick()

    private fun save(name: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(name)
        click("Saqlash")
    }

    private fun waitForSnack(text: String) {
        // Advances the compose main clock by 5 s first, then waits up to 10 s for at least one
        // node with the text.
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun mapTapSetsCentreAndNewZoneIsSavedAndCounted() {
        enroll()
        openZones(0)
        waitForText("Hali hudud yo'q")
        rule.onNodeWithTag("map").performTouchInput { click(center) }
        // Runs 500 ms of posted main-looper work so the map's tap reaches the editor before the
        // form is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        waitForText("Yangi hudud")
        save("Maktab")
        waitForText("Hudud saqlandi")
        rule.onNodeWithText("Maktab").assertExists()
        val zone = zones().single()
        // A zone saved without changing the radius keeps 200 m.
        assertEquals("Maktab" to 200.0, zone.name to zone.radiusMeters)
        assertEquals(41.311081, zone.centerLat, 1e-3) // the map's centre
        back()
        waitForText("1 ta hudud")
    }

    @Test fun zoneIsEditedInPlaceThenDeleted() {
        enroll()
        // Seeds zone g1 straight into the stored device so the screen opens with one zone.
        backend.onDevice(id) { it.geofences["g1"] = GeofenceDto("g1", "Uy", 41.3, 69.2, 300.0, true, false, id) }
        openZones(1)
        waitForText("Uy")
        rule.onNodeWithContentDescription("Tahrirlash").performClick()
        waitForText("Hududni tahrirlash")
        save("Uy va hovli")
        waitForText("Hudud yangilandi")
        rule.onNodeWithText("Uy va hovli").assertExists()
        rule.onNodeWithText("Uy").assertDoesNotExist()
        // Editing changed only the name; id, centre, radius, flags and device id stay as seeded.
        assertEquals(listOf(GeofenceDto("g1", "Uy va hovli", 41.3, 69.2, 300.0, true, false, id)), zones())
        rule.onNodeWithContentDescription("O'chirish").performClick()
        waitForSnack("Hudud o'chirildi")
        waitForText("Hali hudud yo'q")
        assertTrue(zones().isEmpty())
        back()
        waitForText("0 ta hudud")
    }

    @Test fun saveWithoutCentreOrNameSendsNothing() {
        enroll()
        // Uses the app's token store, so any request it sent would reach the backend and appear in
        // requests.
        val vm = GeofenceEditorViewModel(ApiClient.create(store))
        vm.onNameChange("Maktab")
        vm.saveGeofence(id)
        // A missing centre is reported first; once a centre is set, a blank name is rejected in
        // turn.
        assertEquals("Xaritada markazni tanlang", vm.uiState.value.errorMessage)
        vm.onMapTap(LatLng(41.3, 69.2))
        vm.onNameChange("  ")
        vm.saveGeofence(id)
        assertEquals("Nom kiriting", vm.uiState.value.errorMessage)
        assertTrue(backend.requests.isEmpty())
    }
}
