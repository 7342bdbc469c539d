/*
 * Runs a one-time settings migration per container. A stored extra records that it has run, and
 * only a container still on the exact legacy preset gets its graphics driver and box64 preset
 * replaced.
 */
package aura.obfuscated

import com.winlator.container.Container

/** Renames legacy "Aurora" containers and applies the Aura runtime defaults once per container. */
object ContainerDefaults {
    const val defaultsVersion = "1"
    const val RUNTIME_DEFAULTS_KEY = "auroraRuntimeDefaults"

    /**
     * Returns false only when the name was not "Aurora" and the stored version already matches;
     * otherwise it returns true, even if the preset did not match.
     */
    fun applyDefaults(container: Container, driverName: String): Boolean {
        // The rename runs before the version check, so an already-migrated container still named
        // "Aurora" is renamed and the call reports true.
        val renamed = container.name == "Aurora"
        if (renamed) container.name = "Aura"
        if (container.getExtra(RUNTIME_DEFAULTS_KEY) == defaultsVersion) return renamed
        if (
            matchesLegacyPreset(
                name = container.name,
                graphicsDriver = container.graphicsDriver,
                graphicsDriverConfig = container.graphicsDriverConfig,
                dxWrapper = container.dxWrapper,
                dxWrapperConfig = container.dxWrapperConfig,
                box64Preset = container.box64Preset
            )
        ) {
            // Fields are replaced only when all six checks pass; a container with a non-empty
            // dxWrapperConfig keeps its settings but is still marked.
            container.graphicsDriver = driverName
            container.box64Preset = "CONSERVATIVE"
        }
        container.putExtra(RUNTIME_DEFAULTS_KEY, defaultsVersion)
        return true
    }

    fun matchesLegacyPreset(
        name: String,
        graphicsDriver: String,
        graphicsDriverConfig: String,
        dxWrapper: String,
        dxWrapperConfig: String,
        box64Preset: String
    ): Boolean =
        name in setOf("Aura", "Aurora") &&
            graphicsDriver == "vortek,gladio" &&
            graphicsDriverConfig.isEmpty() &&
            dxWrapperConfig.isEmpty() &&
            dxWrapper == "dxvk" &&
            box64Preset == "PERFORMANCE"
}
