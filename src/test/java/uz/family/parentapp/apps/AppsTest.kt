/*
 * Checks the per-app policy screen of one child phone: search, the block switch, daily limits,
 * clearing a policy and ordering. openApps enrolls a phone and reports three installed apps plus
 * 30 minutes of Telegram use today in Tashkent. It then lets the caller seed policies through the
 * API under the stored session and walks from the device list to the apps tab. Each step reads the
 * phone's policies at the backend to confirm what the screen saved.
 */
package uz.family.parentapp.apps

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.family.parentapp.AppTest
import uz.family.parentapp.network.ApiClient
import uz.family.parentapp.network.ApiService
import uz.family.parentapp.network.model.UpsertAppPolicyRequest
import uz.family.parentapp.stubs.ChildPhone
import uz.family.parentapp.util.TimeUtils

class AppsTest : AppTest() {
    private lateinit var phone: ChildPhone
    private val limitField get() = rule.onNode(hasSetTextAction() and hasText("Daq/kun"))
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Counts PUT requests, which is used to prove that a rejected limit never reached the server.
     */
    private fun puts() = backend.requests.count { it.method == "PUT" }

    private fun openApps(seed: suspend ApiService.(String) -> Unit = {}) {
        phone = enrolledPhone()
        phone.reportInstalledApps(mapOf("org.telegram" to "Telegram", "com.youtube" to "YouTube", "com.mojang" to "Minecraft"))
        phone.reportUsage(TimeUtils.todayInTashkent(), mapOf("org.telegram" to 30))
        // The seed runs before launch so the screen's first load already sees it.
        runBlocking { ApiClient.create(store).seed(phone.deviceId!!) }
        launch()
        waitForText(phone.name)
        click(phone.name)
        waitForText("Ilovalar")
        click("Ilovalar")
        waitForText("Minecraft")
    }

    @Test fun searchBlockLimitAndClear() {
        openApps()
        rule.onNodeWithText("Bugun: 30 daqiqa").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("tele")
        gone("Minecraft")
        // After the "tele" filter only Telegram remains, so the single toggleable node is its
        // block switch.
        rule.onNode(isToggleable()).performClick()
        waitForText("Bloklangan")
        assertTrue(phone.appPolicies().single().blocked)
        rule.onNode(isToggleable()).performClick()
        gone("Bloklangan")
        assertTrue(!phone.appPolicies().single().blocked)

        click("Telegram")
        limitField.performTextInput("60")
        click("Saqlash")
        waitForText("60 daq/kun")
        assertEquals(60, phone.appPolicies().single().dailyLimitMinutes)
        // A 60 minute limit against 30 minutes used fills the bar to 30 / 60 = 0.5.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.5f, 0f..1f)))
            .assertExists()
        click("Tozalash")
        gone("60 daq/kun")
        // Clearing removes the policy entirely, leaving none for the phone.
        assertTrue(phone.appPolicies().isEmpty())
    }

    @Test fun expiredBlockRestrictedFirstAndLimitCap() {
        val past = Instant.now().minusSeconds(60).toString()
        openApps { upsertAppPolicy(it, UpsertAppPolicyRequest("com.youtube", blocked = true, blockedUntil = past)) }
        val top = { label: String -> rule.onNodeWithText(label).getUnclippedBoundsInRoot().top }
        // Alphabetically Minecraft would come first. YouTube above it shows that an app with a
        // policy sorts ahead of one without, even when its block has expired.
        assertTrue(top("YouTube") < top("Minecraft"))
        // A block whose blockedUntil lies 60 seconds in the past shows as off, with no blocked
        // label and no text containing "gacha".
        rule.onNode(isToggleable() and hasAnyAncestor(hasText("YouTube"))).assertIsOff()
        rule.onNodeWithText("Bloklangan").assertDoesNotExist()
        rule.onNodeWithText("gacha", substring = true).assertDoesNotExist()

        val before = puts()
        click("Minecraft")
        limitField.performTextInput("1441")
        click("Saqlash")
        // 1441 exceeds the 1440 minute cap, so the screen shows the error and sends no PUT.
        waitForText("Limit 1440 daqiqadan (24 soat) oshmasligi kerak")
        assertEquals(before, puts())
        limitField.performTextReplacement("1440")
        click("Saqlash")
        waitForText("1440 daq/kun")
    }
}
