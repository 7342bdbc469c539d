package aura.obfuscated

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J4: a damaged saved session is deleted and the login shown; a good one signs in again on the next launch. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun corruptSessionShowsLoginAndSavedSessionIsRestored() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","id":9}]}""")
        lateinit var sessionFile: File
        val (activity, vm) = loginScreen { sessionFile = File(it.noBackupFilesDir, "steam-session.enc").apply { writeText("not a session") } }
        vm.selectSource(ContentSource.STEAM)
        // The restore resumes on the main looper.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.ready.value }
        assertFalse(sessionFile.exists())
        assertEquals(PairingState.SignedOut, vm.selectedGame.value)
        compose.onNodeWithText(activity.getString(R.string.aura_sign_in_with_steam_qr_code)).assertExists()

        vm.saveCredentials("alice", "secret")
        compose.waitUntil(15_000) { vm.selectedGame.value is PairingState.SignedIn }
        assertTrue(sessionFile.exists())

        // The next launch: a new controller, built as AuraApplication builds it, reads the saved session.
        val app = vm.app
        val relaunched = SteamSessionController(SessionStore(app), app.downloadManager, MutableStateFlow(false), ProfileStore(app))
        runBlocking { relaunched.restoreSession() }
        val restored = relaunched.pairingState.value as PairingState.SignedIn
        assertEquals((vm.selectedGame.value as PairingState.SignedIn).id, restored.id)
        assertEquals("alice", restored.name)
        assertTrue(restored.online)
    }
}
