/*
 * Builds a "picked" folder in the cache directory that holds one game folder and one zip, imports
 * it through LocalLibrary, and checks what the library's games flow holds afterwards. The first
 * test imports the same folder twice and expects the second import to leave the list unchanged.
 * The second test takes the library from the application's download manager, deletes the imported
 * game's directory, and then builds the app view model. It waits until that library's games flow
 * is empty.
 */
package aura.obfuscated

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import dev.aura.console.steam.SteamDownloads
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.keystore.AndroidKeyStoreProvider

/**
 * Importing a picked folder again skips its game folder and zip (LocalImportTest imports through
 * the page); a game whose folder is gone leaves the library while no game runs.
 */
@RunWith(RobolectricTestRunner::class)
class LocalLibraryTest {
    @Test
    fun importsFolderAndZipOnce() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Each entry directly under this folder should become one game: the Alpha directory and
        // the beta.zip archive.
        val picked = File(context.cacheDir, "picked").apply { mkdirs() }
        File(picked, "Alpha").apply { mkdirs() }.resolve("alpha.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        // The zip holds its executable inside a Beta/ folder, so the import has to look inside
        // archive paths and not only at the top level.
        ZipOutputStream(File(picked, "beta.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("Beta/beta.exe"))
            zip.write(byteArrayOf(0x4d, 0x5a))
            zip.closeEntry()
        }
        val library = LocalLibrary(context)
        library.importGame(Uri.fromFile(picked))
        val games = library.games().value
        // Two games: one from the Alpha folder and one from the zip.
        assertEquals(2, games.size)

        library.importGame(Uri.fromFile(picked))
        // The whole list, ids included, must compare equal after re-importing the same uri, so
        // neither the folder nor the zip is added a second time.
        assertEquals(games, library.games().value)
    }

    @Test
    fun gameWhoseFolderIsGoneLeavesWhenNoGameRuns() {
        // Installed before the application's view model is built, because that view model restores
        // the Steam session from the key store.
        AndroidKeyStoreProvider.install()
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        val picked = File(app.cacheDir, "picked").apply { mkdirs() }
        File(picked, "Alpha").apply { mkdirs() }.resolve("alpha.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        val library = app.downloadManager.localLibrary
        runBlocking { library.importGame(Uri.fromFile(picked)) }
        // single() fails unless exactly one game was imported; deleting its directory leaves a
        // library entry whose files are gone.
        library.gameDirectory(library.games().value.single().id).deleteRecursively()
        // The view model's start finds no game running and looks at the installed games again.
        appViewModel(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        SteamDownloads.waitFor { library.games().value.isEmpty() }
    }
}
