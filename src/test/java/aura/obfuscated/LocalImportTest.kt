/*
 * Runs a local import end to end through the UI. The picked folder holds a plain game folder, a
 * zip and a password-protected 7z. The test chooses local games at the source choice, opens the
 * local library and answers the folder picker with that folder. The 7z is first given a wrong
 * password, which brings up the retry message, and then the right one. The test then waits for
 * three games, each with an id of at least 1,500,000,000 and no two alike.
 */
package aura.obfuscated

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.aura.console.R
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.keystore.AndroidKeyStoreProvider

/** Local games at the source choice, then a folder picked on the local library page imports its game folder, zip and password 7z. */
@RunWith(RobolectricTestRunner::class)
class LocalImportTest {
    /**
     * An empty rule: the test builds its own activity, and the rule only finds nodes and waits on
     * them.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun pickedFolderBecomesLocalGames() {
        AndroidKeyStoreProvider.install()
        // The covers float for as long as animators run.
        ReflectionHelpers.setStaticField(ValueAnimator::class.java, "sDurationScale", 0f)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val picked = File(activity.cacheDir, "picked").apply { mkdirs() }
        File(picked, "Alpha").apply { mkdirs() }.resolve("alpha.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        // The zip keeps its game under Beta/, so the archive yields a Beta game folder.
        ZipOutputStream(File(picked, "beta.zip").outputStream()).use { it.putNextEntry(ZipEntry("Beta/beta.exe")); it.write(byteArrayOf(0x4d, 0x5a)) }
        // The 7z is encrypted with "sesame"; its one entry takes its metadata from the Alpha exe
        // and is stored as Gamma/gamma.exe, holding the same two bytes.
        SevenZOutputFile(File(picked, "gamma.7z"), "sesame".toCharArray()).use {
            it.putArchiveEntry(it.createArchiveEntry(File(picked, "Alpha/alpha.exe"), "Gamma/gamma.exe"))
            it.write(byteArrayOf(0x4d, 0x5a))
            it.closeArchiveEntry()
        }
        // True when at least one node shows the text; unlike onNodeWithText it does not throw when
        // none or several match.
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // The local games at the source choice open the console, whose library tab is the local library, with its folder choice.
        val vm = compose.chooseSource(activity, R.string.aura_local_library)
        compose.onNodeWithText(activity.getString(R.string.aura_local_library)).performClick()
        compose.onAllNodesWithText(activity.getString(R.string.aura_local_choose_folder)).onFirst().performClick()
        // The folder choice starts a picker for a result; replying RESULT_OK with the picked
        // folder's Uri completes the pick.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val password = activity.getString(R.string.aura_archive_password)
        // Only the 7z asks for a password; 15 seconds leaves time for the other imports and the
        // extraction.
        compose.waitUntil(15_000) { shown(password) }
        compose.onNodeWithText(password).performTextInput("wrong")
        compose.onNodeWithText(activity.getString(R.string.aura_archive_extract)).performClick()
        // The wrong password keeps the dialog open with a retry message, and the same field then
        // takes the right one.
        compose.waitUntil(15_000) { shown(activity.getString(R.string.aura_archive_password_retry)) }
        compose.onNodeWithText(password).performTextInput("sesame")
        compose.onNodeWithText(activity.getString(R.string.aura_archive_extract)).performClick()

        compose.waitUntil(15_000) { vm.repository.games().value.size == 3 }
        val games = vm.repository.games().value
        assertTrue(games.all { it.id >= 1_500_000_000 })
        // games is the list captured once all three exist; the wait lasts until each name is
        // shown.
        compose.waitUntil(5_000) { games.all { shown(it.name) } }
        // Three distinct ids: no two imports share one.
        assertEquals(3, games.map { it.id }.toSet().size)
    }
}
