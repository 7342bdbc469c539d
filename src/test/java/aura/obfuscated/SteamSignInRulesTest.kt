package aura.obfuscated

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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

/** The rules sign-in and restore rest on: a refused password, an offline restore, a refused saved session. */
@RunWith(RobolectricTestRunner::class)
class SteamSignInRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * One account with no Steam Guard, so a correct password signs in at once; the second test
     * replaces its password to make the stored token fail.
     */
    private val alice = """{"accounts":[{"name":"alice","password":"secret","guard":"none"}]}"""

    @Test
    fun wrongPasswordShowsTheErrorAndKeepsTheForm() {
        steamStandIn(alice)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = appViewModel(activity)
        activity.setContent { AuraTheme { val pairing by vm.pairingState.collectAsState(); LoginScreen(pairing, vm) } }
        compose.onNodeWithText(activity.getString(R.string.aura_use_account_and_password)).performClick()
        compose.onNodeWithText(activity.getString(R.string.aura_steam_account_name)).performTextInput("alice")
        compose.onNodeWithText(activity.getString(R.string.aura_password)).performTextInput("wrong")
        compose.onNodeWithText(activity.getString(R.string.aura_sign_in_to_steam)).performClick()
        compose.waitUntil(10_000) { vm.pairingState.value is PairingState.Error }
        val error = vm.pairingState.value as PairingState.Error
        compose.onNodeWithText(LocalizedStrings(activity).localize(error.message)).assertExists()
        // The typed account name is still on screen after the error, so the form was not reset.
        compose.onNodeWithText("alice").assertExists()
        // A failed sign-in must leave no encrypted session on disk.
        assertFalse(sessionFile(activity).exists())
    }

    @Test
    fun offlineRestoreKeepsTheAccountAndARefusedSessionIsDropped() {
        steamStandIn(alice)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = appViewModel(activity)
        vm.saveCredentials("alice", "secret")
        compose.waitUntil(15_000) { vm.pairingState.value is PairingState.SignedIn }
        val id = (vm.pairingState.value as PairingState.SignedIn).id
        val app = vm.app
        // Each call builds a new controller over the same stores, restores and returns the
        // resulting state, so each relaunch sees what the previous one left in storage.
        fun relaunch() = SteamSessionController(SessionStore(app), app.downloadManager, MutableStateFlow(false), ProfileStore(app))
            .also { runBlocking { it.restoreSession() } }.pairingState.value

        System.clearProperty("aura.steam.stand-in")
        assertEquals(PairingState.SignedIn("alice", id, online = false), relaunch())
        assertTrue(sessionFile(activity).exists())

        // The password was changed elsewhere: Steam no longer accepts the saved refresh token.
        steamStandIn(alice.replace("secret", "changed"))
        assertEquals(PairingState.SignedOut, relaunch())
        assertFalse(sessionFile(activity).exists())
    }

    private fun sessionFile(activity: ComponentActivity) = File(activity.noBackupFilesDir, "steam-session.enc")
}
