package uz.family.parentapp

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun startsOnLogin() {
        launch()
        waitForText("Kirish")
        rule.onNodeWithText("Farzand Boshqaruvi").assertExists()
    }
}
