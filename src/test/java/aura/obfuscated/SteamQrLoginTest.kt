package aura.obfuscated

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.aura.console.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The QR code is shown; once it has expired, Refresh asks Steam for a new one; diagnostics are copied. */
@RunWith(RobolectricTestRunner::class)
class SteamQrLoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun qrShownThenRefreshedAfterExpiry() {
        // No account approves QR sign-ins here, so the code stays on screen until it expires.
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none"}]}""")
        val (activity, vm) = loginScreen()
        compose.onNodeWithText(activity.getString(R.string.aura_sign_in_with_steam_qr_code)).performClick()
        compose.waitUntil(10_000) { vm.pairingState.value is PairingState.Qr }
        val qr = activity.getString(R.string.aura_scan_this_sign_in_qr_code_with)
        compose.onNodeWithContentDescription(qr).assertExists()
        val firstUrl = (vm.pairingState.value as PairingState.Qr).qrUrl

        // The state the sign-in sets when the three minutes run out.
        vm.app.sessionManager.stateFlow.value = PairingState.QrExpired("qr report")
        compose.onNodeWithText(activity.getString(R.string.aura_copy_diagnostics)).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("qr report", clip.getItemAt(0).text.toString())

        compose.onNodeWithText(activity.getString(R.string.aura_refresh_qr_code)).performClick()
        compose.waitUntil(10_000) { (vm.pairingState.value as? PairingState.Qr)?.qrUrl.let { it != null && it != firstUrl } }
        compose.onNodeWithContentDescription(qr).assertExists()
        assertNotEquals(firstUrl, (vm.pairingState.value as PairingState.Qr).qrUrl)
    }
}
