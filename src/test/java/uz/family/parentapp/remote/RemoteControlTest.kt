/*
 * Tests the remote control screen. openRemote enrolls a fresh ChildPhone, can make its commands
 * path fail before launch, and navigates there from the device detail. The first test sends three
 * commands and reads their POST bodies back from the backend's request log. The second checks the
 * messages shown when loading and sending get a 403.
 */
package uz.family.parentapp.remote

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.network.model.SetDeviceCommandRequest
import uz.family.parentapp.stubs.ChildPhone

class RemoteControlTest : AppTest() {
    private lateinit var phone: ChildPhone
    /**
     * Reads phone, so it is valid only after openRemote assigns it.
     */
    private val commandsPath get() = "/devices/${phone.deviceId}/commands"

    private fun openRemote(failCommands: Boolean = false) {
        val familyId = signIn().family!!.id
        phone = ChildPhone(backend).apply { enroll(backend.createEnrollmentToken(familyId).token) }
        // Set before launch so the screen's first load of commands already fails.
        if (failCommands) backend.failingPaths += commandsPath
        launch()
        waitForText(phone.name)
        click(phone.name)
        waitForText("Masofaviy boshqaruv")
        // Scrolls first because the entry can lie below the visible part of the detail screen.
        rule.onNodeWithText("Masofaviy boshqaruv").performScrollTo().performClick()
    }

    @Test fun sendsCommandsAndShowsTheirHistory() {
        openRemote()
        phone.reportForegroundApp("com.google.android.youtube", "YouTube")
        waitForText("Kamera")
        click("Kamera")
        waitForText("CAMERA: PENDING")
        // Acknowledging only changes the backend; ACKED and the result are waited for after the
        // next tap.
        phone.ackPendingCommand("Rasm olindi")
        click("Ovoz")
        waitForText("CAMERA: ACKED")
        waitForText("Rasm olindi")
        waitForText("SOUND · hozirgina")
        waitForText("YouTube")
        click("Ekran")
        waitForText("SCREEN_CAPTURE: PENDING")
        val sent = backend.requests.filter { it.method == "POST" && it.path == commandsPath }
            .map { Gson().fromJson(it.body.clone().readUtf8(), SetDeviceCommandRequest::class.java).type }
        assertEquals(listOf("CAMERA", "SOUND", "SCREEN_CAPTURE"), sent)
    }

    @Test fun loadAndSendErrorsShowTheirMessage() {
        // Every failing path answers 403 in this test.
        backend.failureCode = 403
        openRemote(failCommands = true)
        waitForText("Ruxsat yo'q")
        backend.failingPaths.clear()
        click("Qayta urinish")
        waitForText("Ma'lumot yo'q") // no foreground app reported yet: 404
        rule.onNodeWithText("Buyruqlar yo'q").assertExists()
        // Only sending fails now; the loaded lists stay as they are.
        backend.failingPaths += commandsPath
        click("Kamera")
        waitForText("Ruxsat yo'q")
    }
}
