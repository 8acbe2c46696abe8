/*
 * Drives the device list screen end to end against the fake backend. Each test signs in, enrolls
 * child phones through the extension below, and shapes their reports or stored device records. It
 * then launches the app and checks the rendered nodes. Launch comes after seeding, so the first
 * load reads whatever is stored then. NATIVE graphics lets pillColor read real pixels from the
 * window.
 */
package uz.family.parentapp.devices

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.time.Instant
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import uz.family.parentapp.AppTest
import uz.family.parentapp.network.model.AuthResponse
import uz.family.parentapp.stubs.ChildPhone
import uz.family.parentapp.stubs.FakeFamilyBackend

/** A child's phone enrolled into the signed-in family, as scanning the QR code does. */
internal fun FakeFamilyBackend.phone(session: AuthResponse, name: String) =
    ChildPhone(this, name).also { it.enroll(createEnrollmentToken(session.family!!.id).token) }

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceListTest : AppTest() {
    /**
     * Swipes down on the scrollable node to trigger pull-to-refresh; onNode expects exactly one
     * node with a scroll action on screen.
     */
    private fun pull() = rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }

    @Test fun listsDevicesWithPillsAndCounts() {
        val s = signIn()
        backend.phone(s, "Ali telefoni").reportLocation(41.3, 69.2, battery = 80)
        val aziz = backend.phone(s, "Aziz telefoni")
        aziz.reportLocation(41.3, 69.2, battery = 15)
        // All 150 alerts come from Aziz's phone: the count "150" must appear, while the alerts
        // badge is expected to show "99".
        repeat(150) { aziz.reportAlert("SOS", "Yordam") }
        // Two hours ago, so Aziz's card carries "2 soat oldin" instead of "Onlayn".
        aziz.setLastSeen(Instant.now().minusSeconds(7200))
        // Edits the stored record directly to mark the device owner as unconfirmed; together with
        // the stale last-seen time, Aziz's card is expected to show "Diqqat" while Ali's does not.
        backend.onDevice(aziz.deviceId!!) { it.dto = it.dto.copy(deviceOwnerConfirmed = false) }
        launch()
        waitForText("150")
        rule.onNode(hasText("Ali telefoni") and hasText("Onlayn")).assertExists()
        rule.onNode(hasText("Ali telefoni") and hasText("Diqqat")).assertDoesNotExist()
        rule.onNode(hasText("Aziz telefoni") and hasText("2 soat oldin") and hasText("Diqqat")).assertExists()
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("1").assertExists()
        rule.onNode(hasContentDescription("Ogohlantirishlar") and hasText("99")).assertExists()
        // The 80% and 15% battery pills must be painted in different colours.
        assertNotEquals(pillColor("🔋 80%"), pillColor("🔋 15%"))
    }

    @Test fun pullToRefreshLoadsNewDevice() {
        val s = signIn()
        backend.phone(s, "Ali telefoni")
        launch()
        waitForText("Ali telefoni")
        backend.phone(s, "Aziz telefoni")
        // A name whose hash is Int.MIN_VALUE still picks an avatar gradient.
        backend.phone(s, "polygenelubricants")
        pull()
        waitForText("Aziz telefoni")
        waitForText("polygenelubricants")
    }

    @Test fun errorCardWhileEmptyThenOfflineBannerOverList() {
        backend.phone(signIn(), "Ali telefoni")
        backend.stop()
        launch()
        waitForText("Internet aloqasi yo'q")
        backend.start()
        click("Qayta urinish")
        waitForText("Ali telefoni")
        backend.stop()
        pull()
        waitForText("Internet aloqasi yo'q")
        rule.onNodeWithText("Ali telefoni").assertExists()
        rule.onNodeWithText("Qayta urinish").assertDoesNotExist()
    }

    /** The pill's background, just right of its text (PixelCopy of the window). */
    private fun pillColor(text: String): Int {
        // Uses the unmerged tree so the pill's own text node is found, not a merged card node.
        val r = rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        lateinit var bitmap: Bitmap
        scenario!!.onActivity { a ->
            val w = a.window
            bitmap = Bitmap.createBitmap(w.decorView.width, w.decorView.height, Bitmap.Config.ARGB_8888)
            // PixelCopy is asynchronous and its callback is ignored; rule.waitForIdle below lets
            // the main looper deliver the copy before the bitmap is read.
            PixelCopy.request(w, bitmap, {}, Handler(Looper.getMainLooper()))
        }
        rule.waitForIdle()
        // Samples 3 px right of the text's right edge on its vertical centre, a point expected to
        // fall inside the pill's padding.
        return bitmap.getPixel(r.right.toInt() + 3, r.center.y.toInt())
    }
}
