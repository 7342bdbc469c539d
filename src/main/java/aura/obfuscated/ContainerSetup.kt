package aura.obfuscated

import android.content.Context
import com.winlator.container.Container
import com.winlator.container.GraphicsDrivers

/**
 * Fills in the settings RuntimeController.createGameJson gives a new container when an existing
 * container lacks them, so containers from older versions start the same way.
 */
class ContainerSetup(private val context: Context) {
    fun apply(container: Container) {
        var changed = false
        if (container.graphicsDriver.isNullOrEmpty()) {
            container.graphicsDriver = GraphicsDrivers.getDefaultDriver(context)
            changed = true
        }
        if (container.audioDriver.isNullOrEmpty()) {
            container.audioDriver = "directaudio"
            changed = true
        }
        if (changed) container.saveData()
    }
}
