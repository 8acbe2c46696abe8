/*
 * Checks the bedtime schedule screen and its view model. Times are minutes of the day, and days
 * are a seven-bit mask whose bit i is the i-th chip from "Du" to "Ya", so 0b1011111 selects all
 * but "Sh". Saving stores the four fields that schedule() reads back from the phone, after which
 * the phone gets a SYNC_POLICIES command.
 */
package uz.family.parentapp.bedtime

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import uz.family.parentapp.AppTest
import uz.family.parentapp.network.ApiClient
import uz.family.parentapp.network.model.BedtimeScheduleRequest

class BedtimeTest : AppTest() {
    /**
     * Lazy, so the sign-in and enrollment run on first use inside each test rather than when the
     * class is built.
     */
    private val phone by lazy { enrolledPhone() }
    private fun schedule() = phone.bedtime()!!.let { listOf(it.enabled, it.startMinuteOfDay, it.endMinuteOfDay, it.daysOfWeekMask) }

    @Config(qualifiers = "w360dp-h1000dp") // a common phone width: all seven day chips must be reachable
    @Test fun loadsEditsAndSavesSchedule() {
        val id = phone.deviceId!!
        // 21 * 60 + 30 = 1290 shows as "21:30", and 6 * 60 + 45 = 405 shows as "06:45".
        runBlocking { ApiClient.create(store).putBedtimeSchedule(id, BedtimeScheduleRequest(true, 21 * 60 + 30, 6 * 60 + 45, 0b1011111)) }
        launch()
        waitForText(phone.name)
        click(phone.name)
        waitForText("Yoqilgan")
        click("Jadval sozlash")
        waitForText("21:30")
        rule.onNode(isToggleable()).assertIsOn()
        rule.onNodeWithText("06:45").assertExists()
        listOf("Du", "Se", "Ch", "Pa", "Ju", "Ya").forEach { rule.onNodeWithText(it).assertIsSelected() }
        rule.onNodeWithText("Sh").assertIsNotSelected()
        // each label itself shows, not just a squeezed sliver of its chip
        listOf("Du", "Se", "Ch", "Pa", "Ju", "Sh", "Ya").forEach { rule.onNodeWithText(it, useUnmergedTree = true).assertIsDisplayed() }

        rule.onNodeWithText("21:30").performTextReplacement("22:00")
        rule.onNode(isToggleable()).performClick()
        click("Sh")
        click("Ya")
        click("Saqlash")
        waitForText("Saqlandi")
        // Turning the switch off, selecting "Sh" and deselecting "Ya" turns 0b1011111 into
        // 0b0111111. The new start is 22 * 60 = 1320.
        assertEquals(listOf(false, 22 * 60, 6 * 60 + 45, 0b0111111), schedule())
        rule.waitUntil(5_000) { phone.fetchPendingCommand()?.type == "SYNC_POLICIES" }
        rule.onNodeWithContentDescription("Orqaga").performClick()
        waitForText("O'chirilgan")
    }


    @Test fun saveRefusesBadInputAndUnloadedSchedule() {
        val id = phone.deviceId!!
        launch()
        val vm = BedtimeViewModel(ApiClient.create(store))
        val state = { vm.uiState.value }
        fun refused(message: String) {
            vm.save(id)
            assertEquals(message, state().errorMessage)
        }
        // Failing the bedtime path makes the first load fail, and save then refuses until a load
        // succeeds.
        backend.failingPaths += "/devices/$id/bedtime"
        vm.load(id)
        await { state().loadFailed }
        refused("Avval joriy jadvalni yuklang (qayta urinib ko'ring)")
        backend.failingPaths.clear()
        vm.load(id)
        await { !state().isLoading }
        assertTrue(!state().loadFailed)

        vm.onStartTextChange("24:00")
        refused("Vaqtni SS:DD ko'rinishida kiriting (masalan 22:00)")
        // "7:00" passes the format check but equals the loaded end time, which triggers the
        // same-time refusal.
        vm.onStartTextChange("7:00")
        refused("Boshlanish va tugash vaqti bir xil bo'lmasligi kerak")
        vm.onEndTextChange("06:30")
        vm.onEnabledChange(true)
        // Toggling every chip empties the mask, so all seven days were selected after the load.
        repeat(7) { vm.toggleDay(it) }
        refused("Kamida bitta kunni tanlang")
        assertTrue(backend.requests.none { it.method == "PUT" })

        vm.onEnabledChange(false) // a disabled schedule may have no day; an end before the start is kept
        vm.save(id)
        await { state().saveSuccessMessage == "Saqlandi" }
        // The start is 7 * 60 = 420, the end 6 * 60 + 30 = 390 and the mask 0.
        assertEquals(listOf(false, 7 * 60, 6 * 60 + 30, 0), schedule())
    }
}
