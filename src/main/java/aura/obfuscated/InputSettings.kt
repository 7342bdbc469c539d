package aura.obfuscated

import com.winlator.inputcontrols.Binding
import kotlinx.serialization.Serializable

/**
 * Keyboard/mouse emulation settings as saved by InputConfigStore. Overrides map a BindingKey name
 * to a Binding name, or to "NATIVE" in the hybrid table; each mode has its own table.
 */
@Serializable
data class InputSettings(
    val mode: KeyboardMouseMode = KeyboardMouseMode.OFF,
    // Pointer speed factor, kept in 0.25..3 by InputConfigStore.
    val speed: Float = 1f,
    // Whether bindings read from the game's own profile apply in GAME mode.
    val autoMode: Boolean = true,
    val menuBindings: Map<String, String> = emptyMap(),
    val gameBindings: Map<String, String> = emptyMap(),
    val nativeBindings: Map<String, String> = emptyMap(),
) {
    /** OFF has no table, so it reads as empty. */
    fun bindingsFor(mode: KeyboardMouseMode): Map<String, String> = when (mode) {
        KeyboardMouseMode.OFF -> emptyMap()
        KeyboardMouseMode.MENU -> menuBindings
        KeyboardMouseMode.GAME -> gameBindings
        KeyboardMouseMode.HYBRID -> nativeBindings
    }

    /** Writing to OFF changes nothing. */
    fun withBindings(mode: KeyboardMouseMode, bindings: Map<String, String>): InputSettings = when (mode) {
        KeyboardMouseMode.OFF -> this
        KeyboardMouseMode.MENU -> copy(menuBindings = bindings)
        KeyboardMouseMode.GAME -> copy(gameBindings = bindings)
        KeyboardMouseMode.HYBRID -> copy(nativeBindings = bindings)
    }

    /**
     * Effective bindings for a mode: the built-in table, then (GAME with auto mode only) the game's
     * own bindings, then the user's overrides. "NATIVE" drops the key so the pad input passes
     * through; a key missing from the result is native.
     */
    fun bindingsByKey(
        mode: KeyboardMouseMode = this.mode,
        gameBindings: Map<BindingKey, Binding> = emptyMap(),
    ): Map<BindingKey, Binding> {
        val resolved = ControlBindings.getBindingsFor(mode).toMutableMap()
        if (mode == KeyboardMouseMode.GAME && autoMode) resolved += gameBindings
        bindingsFor(mode).forEach { (name, value) ->
            val key = BindingKey.entries.firstOrNull { it.name == name } ?: return@forEach
            if (value == ControlBindings.NATIVE_LABEL) {
                resolved -= key
            } else {
                ControlBindings.findBinding(value)?.let { resolved[key] = it }
            }
        }
        return resolved
    }
}
