package aura.obfuscated

import android.content.ClipboardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.winlator.core.AppCrashDiagnostics
import com.winlator.core.GameDiagnosticArchive
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import dev.aura.console.R
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The last crash is listed and shown, copied, the game and dependency bundles exported as zips, and the record cleared. */
@RunWith(RobolectricTestRunner::class)
class CrashDiagnosticsTest {
    @Test
    fun crashShownCopiedExportedAndCleared() {
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        // An uncaught exception reaches the handler AuraApplication installs.
        Thread { throw IllegalStateException("render thread broke") }.apply { start(); join() }
        GameDiagnosticArchive.write(File(app.filesDir, "diagnostics/game-bundle"), mapOf("session.txt" to "active_s=10"))
        lateinit var diagnostics: DiagnosticsController
        var page by mutableStateOf(SettingsSection.CRASH)
        val screen = SettingsScreen {
            diagnostics = rememberSettingsDiagnostics {}
            CrashDiagnosticsPage(diagnostics, page, onBack = {}) { page = it }
        }
        screen.await { diagnostics.crashRecord != null && !diagnostics.isLoading }
        screen.click("View")
        assertEquals(SettingsSection.CRASH_REPORT, page)
        screen.await { screen.texts().any { "render thread broke" in it } }
        screen.click("Copy report")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.toString(), "render thread broke" in clip)

        // What the page's save picker hands back.
        val (uri, document) = TestDocuments.create("Aura-Game-Debug.zip")
        diagnostics.exportGameBundle(uri)
        screen.await { !diagnostics.isLoading }
        ZipFile(document).use { zip -> assertEquals(listOf("session.txt"), zip.entries().toList().map { it.name }) }

        // The dependency setup bundles the installer's log, here UTF-16LE with its byte-order mark; the export holds its text.
        val logs = File(app.cacheDir, "vc-setup").apply { mkdirs() }
        File(logs, "installer.log").writeBytes(byteArrayOf(0xff.toByte(), 0xfe.toByte()) + "Installation completed".toByteArray(Charsets.UTF_16LE))
        LogFiles.writeLogBundle(logs, File(app.filesDir, "diagnostics/dependency-install"), "status=INSTALLED")
        val (logUri, logDocument) = TestDocuments.create("Aura-Dependency-Install.zip")
        diagnostics.exportDependencyInstall(logUri)
        screen.await { !diagnostics.isLoading }
        ZipFile(logDocument).use { zip ->
            val log = zip.getInputStream(zip.getEntry("installer.log")).reader().readText()
            assertTrue(log, "Installation completed" in log)
        }

        screen.click("Clear record")
        screen.await { diagnostics.crashRecord == null && !diagnostics.isLoading }
        assertNull(AppCrashDiagnostics.refresh(app))
    }

    /** The report kept from the last launch is offered by the console's launcher as it starts; copied, then closed for good. */
    @Test
    fun lastLaunchReportOfferedWhenTheConsoleStarts() {
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        // A launch that ended while startup debug was on keeps its report.
        app.wineController.setStartupDebugMode(true)
        RuntimeLaunchDiagnostics.begin(app, 10, 1)
        RuntimeLaunchDiagnostics.finished(app)
        val (screen, _) = launcherScreen(app)
        screen.await { app.getString(R.string.aura_the_last_session_s_diagnostic_report_has) in screen.texts() }
        screen.click(app.getString(R.string.aura_copy_diagnostics))
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.toString(), "RUNTIME_LAUNCH_V1" in clip)
        screen.click(app.getString(R.string.aura_close))
        assertNull(RuntimeLaunchDiagnostics.pendingReport(app))
    }
}
