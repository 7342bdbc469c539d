package aura.obfuscated

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.winlator.container.ContainerManager
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** With debug mode on, the trace page starts a trace launch in a container with the client, and exports its report as a zip. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class UbisoftTraceTest {
    @Test
    fun traceStartedStoppedAndExported() {
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        runBlocking { app.wineController.initializeRuntime() }
        app.wineController.setStartupDebugMode(true)
        val container = ContainerManager(app).containers.first()
        container.drives = "C:${container.rootDir}/.wine/drive_c"
        container.saveData()
        File(container.rootDir, ".wine/drive_c/Program Files (x86)/Ubisoft/Ubisoft Game Launcher/UbisoftConnect.exe")
            .apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(0x4d, 0x5a))

        val screen = SettingsScreen { UbisoftTracePage(it, onBack = {}) }
        // The container is listed, and the client-missing note is gone.
        screen.await { screen.texts().let { "Aura (#${container.id})" in it && "Ubisoft Connect client not found" !in it } }
        screen.click("Start trace")
        screen.await { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val launch = shadowOf(screen.activity).nextStartedActivity
        assertTrue(launch.getBooleanExtra("aura_ubisoft_wait_trace", false))

        // What the game activity does with the session: it runs, goes behind the launcher, is stopped from the page, ends.
        val sessions = app.wineController.sessionManager
        val launchId = launch.getStringExtra("aura_launch_id")!!
        sessions.tryStart(-2, launchId, "trace")
        sessions.setActive(launchId, true)
        screen.await { "Ubisoft trace is running" in screen.texts() }
        screen.click("Stop trace")
        assertTrue(sessions.state.value!!.closing)
        RuntimeLaunchDiagnostics.finished(app)
        sessions.endSession(launchId)

        // Export is offered once the page has reread the ended trace.
        screen.await { screen.click("Export trace"); shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val (uri, document) = TestDocuments.create("Aura-Ubisoft-Debug.zip")
        val picker = shadowOf(screen.activity).nextStartedActivityForResult
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        screen.await { "Trace exported" in screen.texts() }
        ZipFile(document).use { zip ->
            val report = zip.getInputStream(zip.getEntry("ubisoft-wait-trace.txt")).reader().readText()
            assertTrue(report, "UBISOFT_WAIT_TRACE_V1 state=PREPARED; container=${container.id}" in report)
        }
    }
}
