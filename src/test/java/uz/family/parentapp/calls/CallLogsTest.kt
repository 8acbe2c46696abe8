/*
 * Checks the call log screen of one enrolled phone. openCalls signs in, enrolls, lets the caller
 * report calls and can fail one device path at the backend. It then opens the calls tile from the
 * device detail. Durations are seconds shown as m:ss.
 */
package uz.family.parentapp.calls

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Instant
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.stubs.ChildPhone

class CallLogsTest : AppTest() {
    private fun openCalls(report: ChildPhone.() -> Unit = {}, failPath: String? = null) {
        val familyId = signIn().family!!.id
        val phone = ChildPhone(backend).apply { enroll(backend.createEnrollmentToken(familyId).token) }
        phone.report()
        failPath?.let { backend.failingPaths += "/devices/${phone.deviceId}/$it" }
        launch()
        waitForText(phone.name)
        click(phone.name)
        waitForText("Qo'ng'iroqlar")
        rule.onNodeWithText("Qo'ng'iroqlar").performScrollTo().performClick()
    }

    @Test fun showsCallsAndContactSummaries() {
        openCalls({
            reportCall("+998901112233", "Onam", "INCOMING", 75, Instant.now().minusSeconds(7200))
            reportCall("+998901112233", "Onam", "OUTGOING", 30)
            reportCall("+998907654321", null, "MISSED", 0)
        })
        // 75 seconds shows as 1:15, and the missed call with no name is listed by its number.
        waitForText("Kiruvchi · 1:15")
        rule.onNodeWithText("Chiquvchi · 0:30").assertExists()
        rule.onNodeWithText("+998907654321").assertExists()
        rule.onNodeWithText("O'tkazib yuborilgan · 0:00").assertExists()
        rule.onNodeWithText("2 soat oldin").assertExists()
        click("Kontaktlar")
        // Contacts group calls by number, so "Onam" totals 75 + 30 = 105 seconds, shown as 1:45.
        waitForText("2 ta qo'ng'iroq · 1:45")
        rule.onNodeWithText("Onam").assertExists()
        rule.onNodeWithText("1 ta qo'ng'iroq · 0:00").assertExists()
    }

    @Test fun errorThenEmpty() {
        // Failing only the contacts path is enough to put this screen in its server error state.
        openCalls(failPath = "calls/contacts")
        waitForText("Serverda xatolik, keyinroq urinib ko'ring")
        backend.failingPaths.clear()
        click("Qayta urinish")
        waitForText("Qo'ng'iroqlar yo'q")
    }
}
