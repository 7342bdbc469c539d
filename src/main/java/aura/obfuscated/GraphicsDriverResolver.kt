/*
 * Converts between a container's stored graphics-driver string and config and a GpuDriver choice.
 * resolveDriver reads the first backend identifier and, for backends other than turnip, the
 * adrenotoolsDriver key of the first config. buildUpdate yields the new backend string and extra
 * data along with the previous backend and config.
 */
package aura.obfuscated

import com.winlator.container.GraphicsDrivers
import com.winlator.core.KeyValueSet

object GraphicsDriverResolver {
    /**
     * An empty or "System" driver name gives SYSTEM, and a name matching no assetName gives null.
     */
    fun resolveDriver(graphicsDriver: String, graphicsDriverConfig: String): GpuDriver? = GraphicsDrivers.parseIdentifiers(graphicsDriver)[0].let { backend ->
        if (backend == "turnip") GpuDriver.TURNIP else GraphicsDrivers.parseConfigs(graphicsDriver, graphicsDriverConfig)[0]["adrenotoolsDriver"].let { name ->
            if (name == "" || name == "System") GpuDriver.SYSTEM else enumValues<GpuDriver>().firstOrNull { it.assetName == name }
        }
    }

    fun buildUpdate(graphicsDriver: String, graphicsDriverConfig: String, driver: GpuDriver, defaultConfig: String): Update = GraphicsDrivers.parseIdentifiers(graphicsDriver).let { ids ->
        val configs = GraphicsDrivers.parseConfigs(graphicsDriver, graphicsDriverConfig)
        val backend = if (driver == GpuDriver.TURNIP) "turnip" else "wrapper"
        // The old config is kept when the backend is unchanged or goes from vortek to wrapper; a
        // switch from turnip to wrapper starts from defaultConfig.
        val config = KeyValueSet(if (backend == ids[0] || (backend == "wrapper" && ids[0] == "vortek")) configs[0].toString() else defaultConfig).also { config ->
            if (backend == "wrapper") config.put("adrenotoolsDriver", driver.assetName ?: "System")
        }
        val dxwrapper = "$backend,zink"
        // The second config is carried over unchanged after the "|" separator.
        val extraData = "${config}|${configs[1]}"
        Update(dxwrapper, extraData, ids[0], configs[0].toString())
    }

    data class Update(val graphics: String, val config: String, val savedBackend: String, val savedConfig: String)
}
