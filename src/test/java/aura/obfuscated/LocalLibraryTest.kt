package aura.obfuscated

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Importing a picked folder again skips its game folder and zip (LocalImportTest imports through the page). */
@RunWith(RobolectricTestRunner::class)
class LocalLibraryTest {
    @Test
    fun importsFolderAndZipOnce() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val picked = File(context.cacheDir, "picked").apply { mkdirs() }
        File(picked, "Alpha").apply { mkdirs() }.resolve("alpha.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        ZipOutputStream(File(picked, "beta.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("Beta/beta.exe"))
            zip.write(byteArrayOf(0x4d, 0x5a))
            zip.closeEntry()
        }
        val library = LocalLibrary(context)
        library.importGame(Uri.fromFile(picked))
        val games = library.games().value
        assertEquals(2, games.size)

        library.importGame(Uri.fromFile(picked))
        assertEquals(games, library.games().value)
    }
}
