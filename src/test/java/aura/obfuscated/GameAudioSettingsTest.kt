package aura.obfuscated

import com.winlator.container.ContainerManager
import com.winlator.core.KeyValueSet
import dev.aura.console.AuraApplication
import dev.aura.console.R
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Game audio: the backend and the latency picked on the pages land in every container. */
@RunWith(RobolectricTestRunner::class)
class GameAudioSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()

    private fun containers() = ContainerManager(app).containers

    @Test
    fun backendAndLatencyAreWrittenToEveryContainer() {
        // The game container and the local-import container, as the runtime creates them.
        ContainerManager(app).createContainer(app.wineController.createGameJson("Aura", "D:/games"))
        app.wineController.findOrCreateLocalContainer(ContainerManager(app))

        val backends = SettingsScreen { renderSettingsPage(it, onBack = {}, onLatency = {}) }
        backends.click("PulseAudio")
        backends.await { app.settings.audio.uiState.value.let { !it.changing && it.backend.id == "pulseaudio" } }
        assertEquals(listOf("pulseaudio", "pulseaudio"), containers().map { it.audioDriver })
        // A container with no latency yet gets the 64 ms default with the backend.
        assertEquals(listOf(64, 64), containers().map { KeyValueSet(it.audioDriverConfig).getInt("latencyMillis") })

        val latency = SettingsScreen { renderLatencyPage(it, onBack = {}) }
        latency.click(app.getString(R.string.aura_audio_latency_value, 128))
        latency.await { app.settings.audio.uiState.value.latencyMillis == 128 }
        assertEquals(listOf(128, 128), containers().map { KeyValueSet(it.audioDriverConfig).getInt("latencyMillis") })
    }
}
