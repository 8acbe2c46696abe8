package uz.family.parentapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import uz.family.parentapp.data.SecureTokenStore
import uz.family.parentapp.network.model.AuthResponse
import uz.family.parentapp.stubs.ChildPhone
import uz.family.parentapp.stubs.FakeAndroidKeyStore
import uz.family.parentapp.stubs.FakeFamilyBackend

/**
 * Runs MainActivity against a fresh backend stand-in on BuildConfig.BASE_URL. At most 320dp wide:
 * wider, a text field in a dialog never gets idle (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1000dp")
abstract class AppTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own backend and state
     * does not carry over.
     */
    protected val backend = FakeFamilyBackend()

    @get:Rule val rule = createEmptyComposeRule()

    protected var scenario: ActivityScenario<MainActivity>? = null

    /**
     * A getter, so each use builds a new store over the same app storage and reads what the
     * activity wrote.
     */
    protected val store get() = SecureTokenStore(ApplicationProvider.getApplicationContext())

    @Before fun startBackend() {
        FakeAndroidKeyStore.install()
        backend.start()
    }

    @After fun stopBackend() {
        // The activity closes first so it sends nothing to a stopped backend.
        scenario?.close()
        backend.stop()
    }

    protected fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Creates the parent's account at the stand-in and stores its session as a sign-in does. */
    protected fun signIn(): AuthResponse {
        // Saved before launch(), so the activity starts already signed in and skips the login
        // screen.
        val session = backend.createAccount(EMAIL, PASSWORD, "Ali Valiyev")
        store.saveSession(
            session.accessToken, session.family?.id, session.user?.id, session.user?.name,
            session.user?.email, session.refreshToken,
        )
        return session
    }

    /** Signs in and enrolls a child's phone in the family. */
    protected fun enrolledPhone() =
        ChildPhone(backend).apply { enroll(backend.createEnrollmentToken(signIn().family!!.id).token) }

    /** Waits on a view model used outside a screen: its coroutines need the main looper idled. */
    protected fun await(done: () -> Boolean) = rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); done() }

    /**
     * Runs polling loops on Robolectric's clock until [text] shows; a loop's next delay starts only
     * once its requests are back, so one clock step may come too early.
     */
    protected fun pollUntil(text: String, seconds: Long) = rule.waitUntil(5_000) {
        // Each check moves the looper clock on by the given seconds and runs what became due,
        // repeating until the text shows or five real seconds pass.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    protected fun click(text: String) = rule.onNodeWithText(text).performClick()

    companion object {
        const val EMAIL = "ota@oila.uz"
        const val PASSWORD = "maxfiy-parol1"
    }
}
