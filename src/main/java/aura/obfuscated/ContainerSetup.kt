package aura.obfuscated

import android.content.Context
import com.winlator.container.Container
import com.winlator.container.GraphicsDrivers

/**
 * Readies the game container before launches use it: ContainerDefaults renames a legacy "Aurora"
 * container and, once per container, moves the legacy preset to the device's default driver.
 */
class ContainerSetup(private val context: Context) {
    fun apply(container: Container) {
        if (ContainerDefaults.applyDefaults(container, GraphicsDrivers.getDefaultDriver(context))) container.saveData()
    }
}
