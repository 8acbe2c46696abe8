/*
 * Checks the device detail screen for one phone named "Ali telefoni", added in @Before under a
 * fresh sign-in. It covers the facts the screen derives from health, usage, last-seen time,
 * geofences and bedtime. It also covers tile navigation, a device deleted before opening, and
 * renaming and removal from the top menu. TimeUtils.clock is replaced in one test and reset after
 * each, since the code under test reads it.
 */
package uz.family.parentapp.devices

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.network.ApiClient
import uz.family.parentapp.network.model.BedtimeScheduleDto
import uz.family.parentapp.network.model.DeviceHealthDto
import uz.family.parentapp.network.model.GeofenceDto
import uz.family.parentapp.stubs.ChildPhone
import uz.family.parentapp.util.TimeUtils

class DeviceDetailTest : AppTest() {
    private lateinit var phone: ChildPhone
    private val id get() = phone.deviceId!!
    /**
     * Reads the name the backend holds. It fails once the device is gone there, which the removal
     * test checks with runCatching.
     */
    private fun nameAtStandIn() = backend.onDevice(id) { it.dto.name }
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Before fun addPhone() { phone = backend.phone(signIn(), "Ali telefoni") }
    @After fun resetClock() { TimeUtils.clock = Clock.systemUTC() }

    private fun open() {
        launch()
        waitForText("Ali telefoni")
        click("Ali telefoni")
        waitForText("Boshqaruv")
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menyu").performClick()
        click(item)
    }

    @Test fun showsDeviceFacts() {
        val now = Instant.parse("2025-03-01T21:30:00Z") // already 2 March in Tashkent
        TimeUtils.clock = Clock.fixed(now, ZoneOffset.UTC)
        phone.reportHealth(DeviceHealthDto(locationEnabled = false, serviceRunning = false, usageAccess = true))
        // Only the current Tashkent day counts: 50 + 40 = 90 minutes shows as "1s 30d", and the
        // 500 minutes of the day before are left out.
        phone.reportUsage("2025-03-02", mapOf("a" to 50, "b" to 40))
        phone.reportUsage("2025-03-01", mapOf("a" to 500))
        // Last seen 7200 seconds (two hours) before the fixed clock, so the screen shows "Oflayn"
        // and "2 soat oldin".
        phone.setLastSeen(now.minusSeconds(7200))
        backend.onDevice(id) {
            it.geofences["g"] = GeofenceDto("g", "Maktab", 41.3, 69.2, 200.0, true, true, id)
            // 1290 is 21:30 and mask 127 has all seven day bits set. An enabled schedule shows as
            // "Yoqilgan".
            it.bedtime = BedtimeScheduleDto("b", true, 1290, 420, 127)
        }
        open()
        waitForText("1s 30d")
        listOf(
            "Pixel 7 • 14", "Oflayn", "Oxirgi faollik: 2 soat oldin", "• Telefonda joylashuv o'chirilgan",
            "• Kuzatuv xizmati to'xtagan", "1 ta hudud", "Yoqilgan",
        ).forEach { rule.onNodeWithText(it).assertExists() }
        // Usage access is true, so its warning line is absent, while the two false health fields
        // each produce one line.
        assertTrue(gone("• Ilova statistikasi ruxsati yo'q"))
    }

    @Test fun eachTileOpensItsScreen() {
        open()
        listOf(
            "Xarita va tarix" to "Joylashuv", "0 ta hudud" to "Geohududlar", "Cheklov va limit" to "Ilovalar",
            "Jadval sozlash" to "Uyqu vaqti", "Kamera, ovoz, ekran" to "Masofaviy boshqaruv",
            "Tarix va kontaktlar" to "Qo'ng'iroqlar",
        ).forEach { (tile, title) ->
            click(tile)
            // A tile counts as opened once its own text is gone and the screen's title shows. "0
            // ta hudud" reads zero because @Before adds no geofence.
            rule.waitUntil(5_000) { gone(tile) && !gone(title) }
            rule.onNodeWithContentDescription("Orqaga").performClick()
            waitForText(tile)
        }
    }

    @Test fun unknownDeviceIsNotFound() {
        launch()
        waitForText("Ali telefoni")
        // The device is deleted after the list has shown it, so the detail load meets a device
        // that no longer exists.
        runBlocking { ApiClient.create(store).deleteDevice(id) }
        click("Ali telefoni")
        waitForText("Qurilma topilmadi")
    }

    @Test fun renamesFromMenu() {
        open()
        menu("Переименовать")
        rule.onNode(hasSetTextAction()).performTextReplacement("Aziz telefoni")
        click("Saqlash")
        waitForText("Nom saqlandi")
        // After saving, the new name appears on two nodes of the detail screen.
        assertEquals(2, rule.onAllNodesWithText("Aziz telefoni").fetchSemanticsNodes().size)
        assertEquals("Aziz telefoni", nameAtStandIn())
    }

    @Test fun renameNeedsOneToHundredCharsAfterTrim() {
        val vm = DeviceDetailViewModel(ApiClient.create(store))
        for (bad in listOf("   ", "x".repeat(101))) {
            vm.renameDevice(id, bad)
            assertEquals("Nom 1-100 belgidan iborat bo'lishi kerak", vm.uiState.value.snackMessage)
            vm.consumeSnack()
        }
        // Surrounding spaces are trimmed, so exactly 100 characters are stored, while a blank name
        // and a 101 character name are refused.
        vm.renameDevice(id, " ${"x".repeat(100)} ")
        await { vm.uiState.value.snackMessage == "Nom saqlandi" }
        assertEquals("x".repeat(100), nameAtStandIn())
    }

    @Test fun removeRefusedKeepsDeviceThenRemoves() {
        open()
        // A 403 on the device path maps to "Ruxsat yo'q" and leaves the detail screen open.
        backend.failureCode = 403
        backend.failingPaths += "/devices/$id"
        menu("Удалить")
        click("Olib tashlash")
        waitForText("Qurilmani olib tashlab bo'lmadi: Ruxsat yo'q")
        rule.onNodeWithText("Boshqaruv").assertExists()
        backend.failingPaths.clear()
        menu("Удалить")
        click("Olib tashlash")
        // Once removal succeeds, the app returns to an empty device list.
        waitForText("Hozircha qurilma yo'q")
        assertTrue(gone("Ali telefoni"))
        assertTrue(runCatching { nameAtStandIn() }.isFailure)
    }
}
