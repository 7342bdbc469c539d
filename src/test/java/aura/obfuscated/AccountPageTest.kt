/*
 * Drives a signed-in session through the account settings page under Robolectric. Credentials are
 * saved on the view model, and the test waits for pairingState to reach SignedIn. Only then does
 * it compose SettingsRouter opened at the ACCOUNT section, so the page reads its SteamID from the
 * SignedIn user. It then checks the copy action, the sign-out confirmation with its cancel path,
 * and that signing out deletes the stored session and empties the library.
 */
package aura.obfuscated

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.aura.console.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The console's account page shows the SteamID and copies it; signing out asks first, then clears the session. */
@RunWith(RobolectricTestRunner::class)
class AccountPageTest {
    /**
     * An empty rule owns no activity, so content is set on the Robolectric activity below and the
     * rule is used only to find nodes and wait.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun accountPageShowsIdAndSignsOut() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","id":5,"profile":{"personaName":"Alice"}}]}""")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = appViewModel(activity)
        vm.saveCredentials("alice", "secret")
        // Sign-in completes asynchronously; the cast on the next line would throw if the state
        // were anything but SignedIn.
        compose.waitUntil(15_000) { vm.pairingState.value is PairingState.SignedIn }
        val user = vm.pairingState.value as PairingState.SignedIn
        activity.setContent { AuraTheme { SettingsRouter(vm, SettingsDestination().navigateTo(SettingsSection.ACCOUNT), {}) {} } }
        val copyId = compose.onNodeWithText(activity.getString(R.string.aura_copy_steamid))
        // The SteamID is carried in the copy node's state description rather than its visible
        // label, so it is read from semantics.
        assertTrue(user.id.toString() in copyId.fetchSemanticsNode().config[SemanticsProperties.StateDescription])

        copyId.performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(user.id.toString(), clip.getItemAt(0).text.toString())
        compose.onNodeWithText(activity.getString(R.string.aura_copied_steamid)).assertExists()

        val signOut = activity.getString(R.string.aura_sign_out_of_this_account)
        compose.onNodeWithText(signOut).performScrollTo().performClick()
        // Cancel on the confirmation keeps the session and returns to the account page.
        compose.onNodeWithText(activity.getString(R.string.aura_cancel)).performClick()
        compose.onNodeWithText(signOut).performScrollTo().performClick()
        // After a cancel and a second tap on sign-out, the session is still SignedIn; only the
        // dialog's sign-out button ends it.
        assertTrue(vm.pairingState.value is PairingState.SignedIn)
        compose.onNodeWithText(activity.getString(R.string.aura_sign_out)).performClick()
        compose.waitUntil(15_000) { vm.pairingState.value == PairingState.SignedOut }
        // Sign-out must remove the encrypted session file from noBackupFilesDir as well as clear
        // the library list.
        assertFalse(File(activity.noBackupFilesDir, "steam-session.enc").exists())
        assertTrue(vm.app.sessionManager.libraryGames.value.isEmpty())
    }
}
