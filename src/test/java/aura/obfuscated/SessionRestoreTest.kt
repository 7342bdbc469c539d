/*
 * Starts the root screen through chooseSource, which builds the app view model, shows AuraRoot in
 * a Robolectric activity, waits for the local library label and then clicks a source. One test
 * first logs in through a SteamSessionController built the way the application builds it, so a
 * session file exists; it expects the view model to reach an online SignedIn state and the
 * console's messages label to appear. The other test writes text that is not a session into the
 * file. It expects the restore to delete the file, leave the view model SignedOut and show the QR
 * sign-in option.
 */
package aura.obfuscated

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import dev.aura.console.AuraRoot
import dev.aura.console.R
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the root screen: Steam at the source choice signs in again with the saved session; a damaged one is deleted and the login shown. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    /**
     * The empty rule lets each test set content on an activity it builds itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    /**
     * The file the session store writes; the tests check whether it exists.
     */
    private val sessionFile = File(app.noBackupFilesDir, "steam-session.enc")

    @Test
    fun savedSessionOpensTheConsole() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","id":9}]}""")
        // The last run signed in and saved its session; a controller built as AuraApplication builds it.
        runBlocking { SteamSessionController(SessionStore(app), app.downloadManager, MutableStateFlow(false), ProfileStore(app)).login("alice", "secret") }
        // The login must have written the session file before the console starts, or there would
        // be nothing to restore.
        assertTrue(sessionFile.exists())

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = compose.chooseSource(activity, R.string.aura_steam_library)
        // The messages label is shown only once the restored session has opened the console.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(activity.getString(R.string.aura_messages)).fetchSemanticsNodes().isNotEmpty() }
        // The cast fails the test if the state is anything but SignedIn.
        val restored = vm.pairingState.value as PairingState.SignedIn
        assertEquals("alice", restored.name)
        assertTrue(restored.online)
    }

    @Test
    fun corruptSessionIsDeletedAndTheLoginShown() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","id":9}]}""")
        // Overwrites the file with text that cannot be read as a saved session.
        sessionFile.writeText("not a session")

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = compose.chooseSource(activity, R.string.aura_steam_library)
        // The restore resumes on the main looper.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.ready.value }
        // The damaged file is removed, not just ignored, so the next start does not try it again.
        assertFalse(sessionFile.exists())
        assertEquals(PairingState.SignedOut, vm.pairingState.value)
        compose.onNodeWithText(activity.getString(R.string.aura_sign_in_with_steam_qr_code)).assertExists()
    }
}

/** The root screen MainActivity shows, in [activity]; once the settings load, picks the source labelled [label]. */
fun ComposeTestRule.chooseSource(activity: ComponentActivity, label: Int): AppViewModel {
    // Built before setContent, so the returned view model is the same instance AuraRoot drives.
    val vm = appViewModel(activity)
    activity.setContent { AuraTheme { AuraRoot(vm) } }
    // Clicking before the local library label shows could miss the source rows.
    waitUntil(10_000) { onAllNodesWithText(activity.getString(R.string.aura_local_library)).fetchSemanticsNodes().isNotEmpty() }
    // label is a string resource id, resolved through the activity.
    onNodeWithText(activity.getString(label)).performClick()
    return vm
}
