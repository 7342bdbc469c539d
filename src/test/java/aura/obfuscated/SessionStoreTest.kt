/*
 * Saves a session through one SessionStore and reads it back through a new one, so the round trip
 * goes through the file under noBackupFilesDir rather than memory. The key store provider is
 * installed first. The raw file must not contain the token as plain text, and after one byte is
 * changed, loading must return null and delete the file.
 */
package aura.obfuscated

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.keystore.AndroidKeyStoreProvider

/** The saved Steam session is encrypted, survives a new store, and a damaged file is deleted. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    @Test
    fun savesRestoresAndDropsDamagedSession() {
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Application>()
        val session = SteamSession("gabe", "token-1", 76561197960287930L)
        SessionStore(context).saveSession(session)
        val file = File(context.noBackupFilesDir, "steam-session.enc")
        assertFalse(String(file.readBytes()).contains("token-1"))
        assertEquals(session, SessionStore(context).loadSession())

        // Adds one to the last byte and writes the file back, so its contents no longer match what
        // was saved.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertNull(SessionStore(context).loadSession())
        assertFalse(file.exists())
    }
}
