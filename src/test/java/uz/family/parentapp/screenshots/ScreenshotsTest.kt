/*
 * Tests the screenshots screen. openScreenshots enrolls a ChildPhone, runs the caller's captures,
 * and can make one device path fail. It then navigates through the remote control screen to the
 * list and returns the session's access token. Tests check list order, the bearer header on the
 * image download, and the messages for a failed list and for images that cannot be shown.
 */
package uz.family.parentapp.screenshots

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import uz.family.parentapp.AppTest
import uz.family.parentapp.stubs.ChildPhone

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotsTest : AppTest() {
    private lateinit var phone: ChildPhone
    /**
     * Encodes a fresh 8×8 red PNG on every read, so each capture gets its own array.
     */
    private val png: ByteArray get() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun ago(minutes: Long) = Instant.now().minusSeconds(minutes * 60)

    private fun openScreenshots(report: ChildPhone.() -> Unit = {}, failPath: String? = null): String {
        val session = signIn()
        phone = ChildPhone(backend).apply { enroll(backend.createEnrollmentToken(session.family!!.id).token) }
        phone.report()
        // failPath is relative to the device, so "screen-captures" fails the list request.
        failPath?.let { backend.failingPaths += "/devices/${phone.deviceId}/$it" }
        launch()
        waitForText(phone.name)
        click(phone.name)
        waitForText("Masofaviy boshqaruv")
        rule.onNodeWithText("Masofaviy boshqaruv").performScrollTo().performClick()
        waitForText("Skrinshotlar")
        click("Skrinshotlar")
        return session.accessToken
    }

    /**
     * Top edge in root coordinates; a smaller value is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun listsNewestFirstAndOpensImage() {
        val token = openScreenshots({
            reportScreenCapture(png, ago(120))
            reportScreenCapture(png, ago(5))
        })
        waitForText("2 soat oldin")
        // Newest first: the 5-minute capture sits above the 2-hour one.
        assertTrue(top("5 daqiqa oldin") < top("2 soat oldin"))
        click("5 daqiqa oldin")
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Skrinshot").fetchSemanticsNodes().isNotEmpty() }
        val image = backend.requests.last { it.path!!.endsWith("/image") }
        // The last image request must carry the signed-in token.
        assertEquals("Bearer $token", image.getHeader("Authorization"))
    }

    @Test fun listErrorThenEmpty() {
        openScreenshots(failPath = "screen-captures")
        waitForText("Serverda xatolik, keyinroq urinib ko'ring")
        backend.failingPaths.clear()
        click("Qayta urinish")
        waitForText("Skrinshotlar yo'q")
    }

    @Test fun imageThatCannotBeShownSaysWhy() {
        var goneId = ""
        openScreenshots({
            // The first capture's bytes are not an image; the second capture's image path answers
            // 404 below.
            reportScreenCapture("not an image".toByteArray(), ago(5))
            goneId = reportScreenCapture(png, ago(60)).id
        })
        // Set after openScreenshots, so only the image request of the second capture fails, with
        // 404.
        backend.failureCode = 404
        backend.failingPaths += "/devices/${phone.deviceId}/screen-captures/$goneId/image"
        waitForText("5 daqiqa oldin")
        click("5 daqiqa oldin")
        waitForText("Rasmni ochib bo'lmadi")
        click("Yopish")
        click("1 soat oldin")
        waitForText("Topilmadi")
    }
}
