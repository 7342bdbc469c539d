package aura.obfuscated

import android.animation.ValueAnimator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.aura.console.R
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** J6: signed in, the console's library tab syncs and shows the owned games; search, no match and the downloaded tab filter them. */
@RunWith(RobolectricTestRunner::class)
class SteamLibraryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun libraryShowsOwnedGamesAndFilters() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","packages":[1]}],
            "packages":[{"id":1,"apps":[2001,2002],"depots":[]}],
            "apps":[{"id":2001,"name":"Alpha Quest"},{"id":2002,"name":"Beta Racer"},{"id":2003,"name":"Gamma Tactics"},{"id":2004,"name":"Delta Drift"}]}""")
        // The covers float for as long as animators run.
        ReflectionHelpers.setStaticField(ValueAnimator::class.java, "sDurationScale", 0f)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = appViewModel(activity)
        vm.saveCredentials("alice", "secret")
        compose.waitUntil(15_000) { vm.app.sessionManager.libraryGames.value.size == 2 }
        // A game bought after sign-in shows once the library is opened, which syncs it.
        val standIn = File(System.getProperty("aura.steam.stand-in")!!)
        val written = standIn.lastModified()
        standIn.writeText(standIn.readText().replace("[2001,2002]", "[2001,2002,2004]"))
        standIn.setLastModified(written + 2_000)
        activity.setContent { AuraTheme { ConsoleScreen(vm) } }
        compose.onNodeWithText(activity.getString(R.string.aura_steam_library)).performClick()
        fun shown(name: String) = compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
        compose.waitUntil(15_000) { shown("Alpha Quest") && shown("Beta Racer") && shown("Delta Drift") }
        assertFalse(shown("Gamma Tactics"))

        fun search(text: String) {
            compose.onNode(hasSetTextAction()).performTextReplacement(text)
            compose.onNodeWithContentDescription(activity.getString(R.string.aura_close_search)).performClick()
            compose.waitForIdle()
        }
        search("beta")
        assertTrue(shown("Beta Racer") && !shown("Alpha Quest"))
        search("zeta")
        compose.onNodeWithText(activity.getString(R.string.aura_no_matching_games)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.aura_clear_search)).performClick()
        compose.waitUntil(5_000) { shown("Alpha Quest") && shown("Beta Racer") }

        // Nothing is installed: the downloaded tab is empty until all games are shown again.
        compose.onNodeWithText(activity.getString(R.string.aura_downloaded)).performClick()
        compose.onNodeWithText(activity.getString(R.string.aura_no_downloaded_games_yet)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.aura_view_all)).performClick()
        compose.waitUntil(5_000) { shown("Alpha Quest") }
    }
}
