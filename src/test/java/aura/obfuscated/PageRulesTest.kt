/*
 * Checks rules the app's pages rely on, against files in the test application's files directory.
 * It covers DocumentScanner's listing, root confinement and preview limit, and how the wine
 * controller's envHelper turns saved per-game options into launch extras. It also covers how a
 * saved compiler thread count is read back, and how FileBrowserViewModel, restored from a
 * SavedStateHandle mid-save, treats a partly written document. The idle helper pumps the main
 * looper while the view model's work finishes.
 */
package aura.obfuscated

import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.winlator.core.PerGameOptions
import com.winlator.core.RuntimeTuningOptions
import dev.aura.console.AuraApplication
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the pages rest on: roots confine the browser, binary files get no preview, launch rules of per-game and tuning options, interrupted saves removed. */
@RunWith(RobolectricTestRunner::class)
class PageRulesTest {
    /**
     * The shared application; the tests reach its controllers and helpers through this field.
     */
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()

    @Test
    fun browserStaysInsideItsRootsAndListsFoldersFirst() {
        File(app.filesDir, "games/b.txt").apply { parentFile!!.mkdirs() }.writeText("b")
        File(app.filesDir, "games/Z").mkdirs()
        File(app.filesDir, "secret.txt").writeText("s")
        // The "steam" location resolves to filesDir/games, as the listing below shows; secret.txt
        // sits outside it in filesDir.
        val scanner = DocumentScanner(DocumentScanner.roots(app.filesDir, File(app.filesDir, "imagefs")))
        // Z comes before b.txt. This order also matches plain code-point order, since 'Z' sorts
        // before 'b'.
        assertEquals(listOf("Z", "b.txt"), scanner.list(WinlatorLocation("steam")).map { it.name })
        // A relative path that climbs out of the root with ".." is refused with
        // FileNotFoundException instead of resolving to the file.
        assertThrows(FileNotFoundException::class.java) { scanner.locate(WinlatorLocation("steam", "../secret.txt")) }
        // A root name the scanner was not given is refused the same way.
        assertThrows(FileNotFoundException::class.java) { scanner.locate(WinlatorLocation("other")) }
        // Past 64 KiB, a byte that is never UTF-8 makes the file binary; a character cut at the limit does not.
        File(app.filesDir, "games/bin.dat").writeBytes(byteArrayOf(-1) + ByteArray(70_000) { 'a'.code.toByte() })
        // The file is 70,001 bytes, so it runs past the limit, and the leading byte makes preview
        // return null.
        assertEquals(null, scanner.preview(WinlatorLocation("steam", "bin.dat")))
        // 65,535 one-byte 'a's plus ten two-byte 'é's make 65,555 bytes. The 64 KiB limit (65,536)
        // falls after the first byte of the first 'é', so the preview is still text, only flagged
        // truncated.
        File(app.filesDir, "games/cut.txt").writeText("a".repeat(65_535) + "é".repeat(10))
        assertEquals(true, scanner.preview(WinlatorLocation("steam", "cut.txt"))?.truncated)
    }

    @Test
    fun readyLocalInstallStartsWithoutStabilityAndUnsetOptionsInherit() {
        val options = app.wineController.envHelper
        // Saves options for game id 7 with stability on and two compiler threads; every other
        // option is left unset.
        options.save(7, PerGameOptions(stability = true, compilerThreads = 2))
        val installer = Intent()
        // With the local install ready, the stability extra is false even though game 7 saved
        // stability on.
        options.resolve(installer, 7, "setup.exe", stabilityMode = false, localInstallReady = true)
        assertFalse(installer.getBooleanExtra("aura_stability_mode", true))
        val game = Intent()
        // When not ready, the per-game stability setting overrides the global stabilityMode =
        // false.
        options.resolve(game, 7, "game.exe", stabilityMode = false, localInstallReady = false)
        assertEquals(true, game.getBooleanExtra("aura_stability_mode", false))
        assertEquals(2, game.getIntExtra("aura_game_compiler_threads", 0))
        // Options the game never set add no extra at all, so the launch falls back to the global
        // values.
        assertFalse(game.hasExtra("aura_frame_rate") || game.hasExtra("aura_esync") || game.hasExtra("aura_screen_size"))
    }

    @Test
    fun unknownThreadCountBecomesAutomatic() {
        // Saves a thread count of 5 through the shortcut helper, which the test treats as a count
        // the page does not offer.
        app.wineController.shortcutHelper.saveOptions(RuntimeTuningOptions(compilerThreads = 5))
        // A fresh store reads the saved 5 back as 0, the automatic value.
        assertEquals(0, RuntimeTuningStore(app).options.value.compilerThreads)
    }

    @Test
    fun documentOfAnInterruptedSaveIsRemoved() {
        // The pair is the document's uri and the file behind it.
        val (uri, document) = TestDocuments.create("Half.zip")
        document.apply { parentFile!!.mkdirs() }.writeText("partial")
        // These saved-state keys stand for a process restored while a save was running: a pending
        // source path "steam/" and the destination document's uri.
        val saved = SavedStateHandle(mapOf("winlator.files.pending" to "steam/", "winlator.files.destination" to uri.toString()))
        val model = FileBrowserViewModel(app, saved)
        // Waits until the view model publishes a result, since the cleanup runs asynchronously.
        idle { model.import.value.result != null }
        assertEquals(ExportResult.INTERRUPTED, model.import.value.result)
        assertFalse(document.exists())
    }

    /**
     * Pumps the main looper every 10 ms until done() holds or ten seconds pass. It does not fail
     * on timeout itself; the assertion that follows does.
     */
    private fun idle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
