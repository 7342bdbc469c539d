/*
 * Checks the guards on game audio settings. A backend change is refused before any container
 * exists, and again while a launch is under way, leaving the container's driver as it was. A
 * latency stored outside 16..200 ms reads back at the nearer bound.
 */
package aura.obfuscated

import androidx.test.core.app.ApplicationProvider
import com.winlator.container.ContainerManager
import com.winlator.core.AudioBackend
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import dev.aura.console.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules game audio rests on: no change while a game runs, none without containers, latency kept in 16..200 ms. */
@RunWith(RobolectricTestRunner::class)
class GameAudioRulesTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val audio get() = app.settings.audio

    @Test
    fun refusedWhileAGameRunsAndWithoutContainers() {
        // With no container yet, the change fails at once, and the error is a fixed text rather
        // than a string resource.
        runBlocking { audio.applyAudioSettings(backend = AudioBackend.ALSA) }
        assertEquals("运行环境尚未准备完成", audio.uiState.value.error)

        ContainerManager(app).createContainer(app.wineController.createGameJson("Aura", "D:/games"))
        // Beginning launch diagnostics is what makes the ALSA click below count as a change while
        // a game runs.
        RuntimeLaunchDiagnostics.begin(app, 1, 1)
        val page = SettingsScreen { renderSettingsPage(it, onBack = {}, onLatency = {}) }
        page.click("ALSA")
        // The change ends without changing and with an error set; that error is the refusal, shown
        // as the exit-first message.
        page.await { !audio.uiState.value.changing && audio.uiState.value.error != null }
        assertTrue(app.getString(R.string.aura_audio_exit_first) in page.texts())
        // The created container still holds directaudio, so the refused change wrote nothing.
        assertEquals("directaudio", ContainerManager(app).containers.single().audioDriver)
    }

    @Test
    fun storedLatencyReadsWithin16And200() {
        ContainerManager(app).createContainer(app.wineController.createGameJson("Aura", "D:/games"))
        val container = ContainerManager(app).containers.single()
        // Each pair maps a stored value to the shown one: 500 drops to the 200 ceiling, and 8
        // rises to the 16 floor.
        for ((stored, shown) in listOf(500 to 200, 8 to 16)) {
            container.audioDriverConfig = "latencyMillis=$stored"
            // The config is saved and the settings refreshed before reading, so the bound is
            // applied to the stored value.
            container.saveData()
            runBlocking { audio.refresh() }
            assertEquals(shown, audio.uiState.value.latencyMillis)
        }
    }
}
