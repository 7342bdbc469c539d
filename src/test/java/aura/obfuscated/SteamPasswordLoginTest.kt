package aura.obfuscated

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import dev.aura.console.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.keystore.AndroidKeyStoreProvider

/** Account and password, then a Steam Guard email code; a wrong code keeps the prompt with a hint. */
@RunWith(RobolectricTestRunner::class)
class SteamPasswordLoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun passwordAndGuardCodeSignIn() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"email","code":"ABCDE","id":7}]}""")
        val (activity, vm) = loginScreen()
        compose.onNodeWithText(activity.getString(R.string.aura_use_account_and_password)).performClick()
        compose.onNodeWithText(activity.getString(R.string.aura_steam_account_name)).performTextInput("alice")
        compose.onNodeWithText(activity.getString(R.string.aura_password)).performTextInput("secret")
        compose.onNodeWithText(activity.getString(R.string.aura_sign_in_to_steam)).performClick()
        compose.waitUntil(10_000) { vm.pairingState.value is PairingState.Guard }

        val code = activity.getString(R.string.aura_verification_code)
        compose.onNodeWithText(code).performTextInput("WRONG")
        compose.onNodeWithText(activity.getString(R.string.aura_submit_code)).performClick()
        val retryHint = LocalizedStrings(activity).localize("验证码不正确，请重新输入")
        compose.waitUntil(10_000) { (vm.pairingState.value as? PairingState.Guard)?.hint == "验证码不正确，请重新输入" }
        compose.onNodeWithText(retryHint).assertExists()

        compose.onNodeWithText(code).performTextInput("abcde")
        compose.onNodeWithText(activity.getString(R.string.aura_submit_code)).performClick()
        compose.waitUntil(15_000) { vm.pairingState.value is PairingState.SignedIn }
        assertEquals("alice", (vm.pairingState.value as PairingState.SignedIn).name)
    }
}

/** Points the Steam stand-in at [json] and installs the keystore stand-in the saved session needs. */
fun steamStandIn(json: String) {
    val file = File.createTempFile("steam", ".json").apply { writeText(json); deleteOnExit() }
    System.setProperty("aura.steam.stand-in", file.path)
    AndroidKeyStoreProvider.install()
}

/**
 * The view model as MainActivity gets it, from a factory of this test's application: the shared
 * AndroidViewModelFactory keeps the first test's application.
 */
fun appViewModel(activity: ComponentActivity): AppViewModel =
    ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[GameDownloadViewModel::class.java]

/** The login screen in a plain activity, as AuraRoot shows it while signed out; [before] runs ahead of the view model. */
fun loginScreen(before: (ComponentActivity) -> Unit = {}): Pair<ComponentActivity, AppViewModel> {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    before(activity)
    val vm = appViewModel(activity)
    activity.setContent {
        AuraTheme {
            val pairing by vm.pairingState.collectAsState()
            LoginScreen(pairing, vm)
        }
    }
    return activity to vm
}
