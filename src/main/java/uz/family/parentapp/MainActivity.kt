package uz.family.parentapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import uz.family.parentapp.data.SecureTokenStore
import uz.family.parentapp.navigation.NavGraph
import uz.family.parentapp.ui.theme.ParentAppTheme

/** The app's single activity: opens the session store and shows the navigation graph. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new store is opened on every onCreate, including after recreation, and the navigation
        // graph receives that instance.
        val tokenStore = SecureTokenStore(this)
        setContent {
            ParentAppTheme { NavGraph(tokenStore = tokenStore) }
        }
    }
}
