/*
 * Exercises the add-device screen, reached by openEnroll from the empty device list. Tests set the
 * backend's token lifetime before opening, so the screen shows either a countdown or the expired
 * state. The first test copies the token from the clipboard, enrolls a ChildPhone with it, and
 * waits for the screen to notice the new device.
 */
package uz.family.parentapp.enroll

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.stubs.ChildPhone

class EnrollDeviceTest : AppTest() {
    private fun openEnroll() {
        signIn()
        launch()
        waitForText("Hozircha qurilma yo'q")
        // Index 0 tolerates the button text appearing on more than one node of the empty list.
        rule.onAllNodesWithText("Qurilma qo'shish")[0].performClick()
    }

    @Test fun phoneEnrollsWithShownToken() {
        // 125 s shows as 02:05 at first; the "02:0" prefix still matches after a few seconds of
        // ticking.
        backend.enrollmentTokenTtlSeconds = 125
        openEnroll()
        waitForText("Amal qilish muddati: 02:0", substring = true)
        rule.onNodeWithContentDescription("QR kod").assertExists()
        rule.onNodeWithContentDescription("Nusxa olish").performClick()
        val clipboard = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ClipboardManager::class.java)
        // Reads back what the copy button put on the system clipboard, so the shown token and the
        // enrolled token are the same string.
        val token = clipboard!!.primaryClip!!.getItemAt(0).text.toString()
        rule.onNodeWithText(token).assertIsDisplayed()
        rule.onNodeWithText("Yangi QR kod yaratish").assertIsDisplayed()
        ChildPhone(backend, "Zarina telefoni").enroll(token)
        pollUntil("Qurilma qo'shildi", 4)
        waitForText("\"Zarina telefoni\" ro'yxatga olindi", substring = true)
        click("Tayyor")
        waitForText("Zarina telefoni")
    }

    @Test fun expiredTokenOffersNewOne() {
        // A lifetime of 0 makes the first token expire at once; 900 s is set before asking for a
        // new one.
        backend.enrollmentTokenTtlSeconds = 0
        openEnroll()
        waitForText("QR kod muddati tugadi")
        backend.enrollmentTokenTtlSeconds = 900
        click("Yangi QR kod yaratish")
        waitForText("Amal qilish muddati", substring = true)
    }
}
