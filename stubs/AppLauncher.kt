// The host's part for the start command: Robolectric stands in for an Android device here. Starts
// the backend stand-in on BuildConfig.BASE_URL, launches MainActivity, saves a screenshot of the
// first screen (PixelCopy of the window) and prints its path.
package uz.family.parentapp.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uz.family.parentapp.BuildConfig
import uz.family.parentapp.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val backend = FakeFamilyBackend().start()

    init { FakeAndroidKeyStore.install() } // before the rule launches the activity

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        rule.runOnUiThread { PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper())) }
        rule.waitForIdle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val file = File("target/start-screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        backend.stop()
        println("Backend stand-in was on ${BuildConfig.BASE_URL}; first screen saved to $file")
    }
}
