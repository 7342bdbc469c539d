/*
 * Keeps keyboard-and-mouse input settings in a StateFlow, loaded once from a supplied string
 * source. Every mutator builds new settings from the current state value and passes them to
 * persist. persist sanitizes the settings, saves them as JSON through onSave, and then publishes
 * them, so unknown binding names never reach the state.
 */
package aura.obfuscated

import android.content.Context
import com.winlator.inputcontrols.Binding
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class InputConfigStore(
    loadConfiguration: () -> String?,
    private val onSave: (String) -> Unit,
) {
    private val codec = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Missing or unreadable stored JSON falls back to default InputSettings instead of throwing,
     * and decoded settings are sanitized before use.
     */
    private val mutableState = MutableStateFlow(
        runCatching {
            loadConfiguration()?.let { codec.decodeFromString(InputSettings.serializer(), it) }
        }.getOrNull()?.let(::sanitize) ?: InputSettings(),
    )
    val state = mutableState.asStateFlow()

    /**
     * Steps the mode from OFF to MENU to GAME to HYBRID and back to OFF, persisting each step.
     */
    fun cycleMode() {
        val current = state.value
        persist(
            current.copy(
                mode = when (current.mode) {
                    KeyboardMouseMode.OFF -> KeyboardMouseMode.MENU
                    KeyboardMouseMode.MENU -> KeyboardMouseMode.GAME
                    KeyboardMouseMode.GAME -> KeyboardMouseMode.HYBRID
                    KeyboardMouseMode.HYBRID -> KeyboardMouseMode.OFF
                },
            ),
        )
    }

    fun bind(mode: KeyboardMouseMode, key: BindingKey, binding: Binding) {
        // OFF has no binding table, and only keyboard bindings may be stored; either violation
        // throws IllegalArgumentException.
        require(mode != KeyboardMouseMode.OFF)
        require(binding in ControlBindings.keyboardBindings)
        val current = state.value
        val updated = current.bindingsFor(mode) + (key.name to binding.name)
        persist(current.withBindings(mode, updated))
    }

    fun useNativeBinding(key: BindingKey) {
        val current = state.value
        // Native bindings store the literal "NATIVE" marker, which sanitize accepts only in this
        // map.
        persist(current.copy(nativeBindings = current.nativeBindings + (key.name to "NATIVE")))
    }

    fun clearBindings(mode: KeyboardMouseMode) {
        persist(state.value.withBindings(mode, emptyMap()))
    }

    fun unbind(mode: KeyboardMouseMode, key: BindingKey) {
        val current = state.value
        persist(current.withBindings(mode, current.bindingsFor(mode) - key.name))
    }

    fun persist(settings: InputSettings) {
        val sanitized = sanitize(settings)
        // Saving happens before the state update, so if onSave throws, the state keeps its old
        // value.
        onSave(codec.encodeToString(InputSettings.serializer(), sanitized))
        mutableState.value = sanitized
    }

    private fun sanitize(settings: InputSettings): InputSettings {
        // Non-finite speeds reset to 1, and finite ones are clamped to 0.25..3, so 5.0 becomes
        // 3.0.
        val scale = if (settings.speed.isFinite()) settings.speed.coerceIn(0.25f, 3f) else 1f
        return settings.copy(
            speed = scale,
            menuBindings = settings.menuBindings.filterBindings(),
            gameBindings = settings.gameBindings.filterBindings(),
            nativeBindings = settings.nativeBindings.filterBindings(allowNative = true),
        )
    }

    /**
     * Keeps an entry only if its key names a BindingKey and its value resolves through
     * ControlBindings.findBinding, or is "NATIVE" when allowNative is set.
     */
    private fun Map<String, String>.filterBindings(allowNative: Boolean = false): Map<String, String> =
        entries
            .mapNotNull { (key, value) ->
                val isBinding = BindingKey.entries.any { it.name == key }
                val validValue = ControlBindings.findBinding(value) != null ||
                    (allowNative && value == "NATIVE")
                if (isBinding && validValue) key to value else null
            }
            .toMap()

    companion object {
        // Each call builds a new store backed by the private "aura_keyboard_mouse" preferences;
        // apply writes to disk asynchronously.
        fun getInstance(context: Context): InputConfigStore {
            val preferences = context.getSharedPreferences("aura_keyboard_mouse", Context.MODE_PRIVATE)
            return InputConfigStore(
                loadConfiguration = { preferences.getString("configuration", null) },
                onSave = { configuration ->
                    val editor = preferences.edit()
                    editor.putString("configuration", configuration)
                    editor.apply()
                },
            )
        }
    }
}
