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

/** Signed in, the console's library tab syncs and shows the owned games; search, no match and the downloaded tab filter them; a tile opens its details. */
@RunWith(RobolectricTestRunner::class)
class SteamLibraryTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(name: String) = compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()

    /** The console, signed in as alice, on its library tab showing her games. */
    private fun libraryConsole(): Pair<ComponentActivity, AppViewModel> {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","packages":[1],"playtime":{"2001":95}}],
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
        compose.waitUntil(15_000) { shown("Alpha Quest") && shown("Beta Racer") && shown("Delta Drift") }
        return activity to vm
    }

    @Test
    fun libraryShowsOwnedGamesAndFilters() {
        val (activity, _) = libraryConsole()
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

    /** A tile's press opens the game's details (store description, installed size, Steam play time); Back closes them, start runs the game. */
    @Test
    fun tilePressOpensTheGameDetails() {
        val (activity, vm) = libraryConsole()
        val dir = vm.app.downloadManager.getGameDir(2001)
        File(dir, ".aura-installed").writeText("1")
        File(dir, "alpha.pak").writeBytes(ByteArray(3 shl 20))
        val description = "A short quest through the alpha lands."
        compose.onNodeWithText("Alpha Quest").performClick()
        compose.waitUntil(15_000) { shown(description) && shown(activity.getString(R.string.aura_minutes_played, 95)) }
        assertTrue(shown("${activity.getString(R.string.aura_installed)} · 3.0 MB"))
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertFalse(shown(description))

        compose.onNodeWithText("Alpha Quest").performClick()
        compose.onNodeWithText(activity.getString(R.string.aura_start_game)).performClick()
        compose.waitUntil(5_000) { 2001 in vm.depotIds.value }
        assertFalse(shown(activity.getString(R.string.aura_start_game)))
    }
}
