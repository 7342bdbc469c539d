/*
 * Drives the file browser's view model and page together. It lays out a game folder under
 * filesDir/games and waits for each load to finish. It then exports the folder to a TestDocuments
 * Uri and checks the zip. A second export is cancelled right after the destination is chosen, and
 * the document written by the first export must then be gone. Last, popping the path goes back to
 * the steam root.
 */
package aura.obfuscated

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.R
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The file browser lists its roots, opens a game folder, exports it as a zip, and a cancelled export leaves no document. */
@RunWith(RobolectricTestRunner::class)
class WinlatorFilesTest {
    @Test
    fun browseExportFolderAndCancel() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        File(app.filesDir, "games/Alpha/save").mkdirs()
        File(app.filesDir, "games/Alpha/save/slot1.txt").writeText("level 3")
        // There are two files in all, the save text and a 200,000-byte binary, so filesCopied
        // should be 2.
        File(app.filesDir, "games/Alpha/alpha.exe").writeBytes(ByteArray(200_000) { it.toByte() })
        val screen = SettingsScreen { WinlatorFilesPage(onBack = {}) }
        // The page's own model: viewModel() in the page takes it from the activity.
        val model = ViewModelProvider(screen.activity)[FileBrowserViewModel::class.java]
        screen.await { !model.browser.value.isLoading }
        // The roots come in this fixed order, steam before system.
        assertEquals(listOf("steam", "system"), model.browser.value.roots.map { it.id })

        screen.click(app.getString(R.string.aura_files_steam))
        screen.await { !model.browser.value.isLoading }
        assertEquals(listOf("Alpha"), model.browser.value.entries.map { it.name })
        screen.await { "Alpha/" in screen.texts() }
        screen.click("Alpha/")
        screen.await { !model.browser.value.isLoading }
        assertEquals(listOf("save", "alpha.exe"), model.browser.value.entries.map { it.name })
        screen.await { "save/" in screen.texts() }

        // The pending export for the open folder is a zip named after it, Alpha.zip.
        val request = model.examinePendingExport()!!
        assertEquals(WinlatorExportRequest("Alpha.zip", zip = true), request)
        val (uri, document) = TestDocuments.create("Alpha.zip")
        model.destinationChosen(uri)
        screen.await { model.import.value.result != null }
        assertEquals(ExportResult.SAVED, model.import.value.result)
        // filesCopied counts files, not folders: slot1.txt and alpha.exe make 2, though save is a
        // directory.
        assertEquals(2, model.import.value.progress.filesCopied)
        ZipFile(document).use { zip ->
            assertEquals(setOf("alpha.exe", "save/slot1.txt"), zip.entries().toList().map { it.name }.toSet())
            assertEquals("level 3", zip.getInputStream(zip.getEntry("save/slot1.txt")).reader().readText())
        }

        // The same Uri is used again, so the cancelled export writes to the document the first
        // export filled.
        model.examinePendingExport()
        model.destinationChosen(uri)
        model.cancelExport()
        screen.await { model.import.value.result != null }
        assertEquals(ExportResult.CANCELLED, model.import.value.result)
        // A cancelled export deletes its destination, which here is the earlier zip.
        assertFalse(document.exists())

        assertTrue(model.onPathPopped())
        screen.await { !model.browser.value.isLoading }
        assertEquals("steam/", model.browser.value.key)
    }
}
