/*
 * Builds the keyboard-and-mouse settings screens as lists of SettingsItem rows handed to
 * SettingsList, and picks which screen to show from the section in SettingsPage. The top screen
 * selects the active KeyboardMouseMode and opens a per-mode binding list, a speed list and an auto
 * toggle. Each binding list opens a per-key picker, passing the key name as the page argument.
 * Every choice writes through InputConfigStore, and the page redraws from the store's state flow.
 * Helper functions turn modes, load states, bindings and stick keys into display text.
 */
package aura.obfuscated

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.winlator.inputcontrols.Binding
import dev.aura.console.R
import java.util.Locale

/**
 * Renders one screen per call and keeps no local state. The store state is collected with
 * lifecycle awareness, so a write through store recomposes the page with the new settings.
 */
@Composable
internal fun KeyboardMouseSettingsPage(
    store: InputConfigStore,
    page: SettingsPage,
    layout: ControllerPreset,
    onBack: () -> Unit,
    onOpen: (SettingsSection, String?) -> Unit,
) {
    val strings = rememberAppStrings()
    val settings by store.state.collectAsStateWithLifecycle()
    // A mode's list section and its binding section map to the same mode. Every other section,
    // including the top screen and the speed screen, falls to MENU, so those screens get MENU's
    // title and hybrid stays false.
    val mode = when (page.page) {
        SettingsSection.KEYBOARD_MOUSE_GAME,
        SettingsSection.KEYBOARD_MOUSE_BINDING_GAME,
        -> KeyboardMouseMode.GAME
        SettingsSection.KEYBOARD_MOUSE_HYBRID,
        SettingsSection.KEYBOARD_MOUSE_BINDING_HYBRID,
        -> KeyboardMouseMode.HYBRID
        else -> KeyboardMouseMode.MENU
    }
    val hybrid = mode == KeyboardMouseMode.HYBRID
    val title = modeLabel(mode, strings)

    when (page.page) {
        SettingsSection.KEYBOARD_MOUSE_MENU,
        SettingsSection.KEYBOARD_MOUSE_GAME,
        SettingsSection.KEYBOARD_MOUSE_HYBRID,
        -> {
            // bindings is looked up by BindingKey to get a Binding to display. overrides is looked
            // up by key name and decides the manual versus default description.
            val bindings = settings.bindingsByKey(mode)
            val overrides = settings.bindingsFor(mode)
            // Builds one row per BindingKey and then a trailing reset row that clears every
            // binding for this mode. In hybrid mode each row shows the hybrid description whether
            // or not the key has an override.
            val items = BindingKey.entries.map { key ->
                SettingsItem(
                    key = key.name,
                    title = "${stickDirectionLabel(key, layout, strings)} · ${bindingOrDefaultLabel(strings, bindings[key])}",
                    description = strings(
                        if (hybrid) R.string.aura_kbm_hybrid_binding_description
                        else if (key.name in overrides) R.string.aura_kbm_manual
                        else R.string.aura_kbm_default_description,
                    ),
                ) {
                    // Opens the picker section that matches the current mode and passes key.name.
                    // The picker turns that name back into a BindingKey, so the two must stay in
                    // step.
                    onOpen(
                        when (mode) {
                            KeyboardMouseMode.GAME -> SettingsSection.KEYBOARD_MOUSE_BINDING_GAME
                            KeyboardMouseMode.HYBRID -> SettingsSection.KEYBOARD_MOUSE_BINDING_HYBRID
                            else -> SettingsSection.KEYBOARD_MOUSE_BINDING_MENU
                        },
                        key.name,
                    )
                }
            } + SettingsItem(
                key = "reset",
                title = strings(R.string.aura_kbm_reset),
                description = strings(if (hybrid) R.string.aura_kbm_hybrid_description
                else R.string.aura_kbm_reset_description),
            ) { store.clearBindings(mode) }
            // The reserved-keys note always shows. The auto note appears only in GAME and the
            // hybrid note only in HYBRID.
            SettingsList(
                items = items,
                title = title,
                onBack = onBack,
                footer = {
                    Text(strings(R.string.aura_kbm_reserved))
                    if (mode == KeyboardMouseMode.GAME) {
                        Text(strings(R.string.aura_kbm_auto_description))
                    }
                    if (hybrid) Text(strings(R.string.aura_kbm_hybrid_note))
                },
            )
        }

        SettingsSection.KEYBOARD_MOUSE_BINDING_MENU,
        SettingsSection.KEYBOARD_MOUSE_BINDING_GAME,
        SettingsSection.KEYBOARD_MOUSE_BINDING_HYBRID,
        -> {
            // The argument is matched by exact name against BindingKey.entries. A null or unknown
            // argument returns early from the composable with a single back row instead of the
            // picker.
            val key = BindingKey.entries.firstOrNull { it.name == page.argument }
                ?: return SettingsList(
                    items = listOf(
                        SettingsItem(
                            key = "back",
                            title = strings(R.string.aura_back),
                            description = "",
                        ) { onBack() },
                    ),
                    onBack = onBack,
                )
            // current maps key names to the stored choice: absent for default, "NATIVE" for
            // native, otherwise a binding name. The chosen flags below compare against these
            // values.
            val current = settings.bindingsFor(mode)
            // Rows come in this order: default, then NATIVE in hybrid mode only, then one row per
            // keyboard binding. Each row writes its choice and then calls onBack, so choosing
            // returns to the binding list.
            val items = listOf(
                SettingsItem(
                    key = "default",
                    title = strings(if (hybrid) R.string.aura_kbm_hybrid_default
                    else R.string.aura_kbm_default),
                    description = if (hybrid) {
                        // In hybrid mode the default row describes the binding ControlBindings
                        // supplies for the mode. If there is none, it shows the native label.
                        bindingOrDefaultLabel(strings, ControlBindings.getBindingsFor(mode)[key])
                    } else {
                        strings(R.string.aura_kbm_default_description)
                    },
                    chosen = key.name !in current,
                ) { store.unbind(mode, key); onBack() },
            ) + (if (hybrid) {
                listOf(
                    SettingsItem(
                        key = "NATIVE",
                        title = strings(R.string.aura_kbm_native),
                        description = strings(R.string.aura_kbm_native_description),
                        chosen = current[key.name] == "NATIVE",
                    ) { store.useNativeBinding(key); onBack() },
                )
            } else {
                emptyList()
            }) + ControlBindings.keyboardBindings.map { binding ->
                SettingsItem(
                    key = binding.name,
                    title = bindingOrDefaultLabel(strings, binding),
                    description = strings(
                        R.string.aura_kbm_binding_description,
                        stickDirectionLabel(key, layout, strings),
                    ),
                    chosen = current[key.name] == binding.name,
                ) { store.bind(mode, key, binding); onBack() }
            }
            // initialKey falls back to "default" when the key has no stored value. It otherwise
            // equals "NATIVE" or a binding name, and each of these is a row key, so focus starts
            // on the current choice.
            SettingsList(
                items = items,
                title = "$title · ${stickDirectionLabel(key, layout, strings)}",
                onBack = onBack,
                initialKey = current[key.name] ?: "default",
            )
        }

        // The speed steps are fixed. chosen uses exact float equality, so a stored speed outside
        // this list marks no row. Row keys and initialKey both come from Float.toString, for
        // example 1f gives "1.0" on both sides.
        SettingsSection.KEYBOARD_MOUSE_SPEED -> SettingsList(
            items = listOf(0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f).map { speed ->
                SettingsItem(
                    key = speed.toString(),
                    title = formatSpeed(speed),
                    description = strings(R.string.aura_kbm_speed_description),
                    chosen = settings.speed == speed,
                ) { store.persist(settings.copy(speed = speed)) }
            },
            title = strings(R.string.aura_kbm_speed),
            onBack = onBack,
            initialKey = settings.speed.toString(),
        )

        else -> SettingsList(
            items = KeyboardMouseMode.entries.map { item ->
                SettingsItem(
                    key = item.name,
                    title = modeLabel(item, strings),
                    description = strings(
                        when (item) {
                            // The top screen lists every mode and then the shortcut rows. The auto
                            // row flips autoMode by persisting a copy with the negated flag.
                            KeyboardMouseMode.OFF -> R.string.aura_kbm_off_description
                            KeyboardMouseMode.MENU -> R.string.aura_kbm_menu_description
                            KeyboardMouseMode.GAME -> R.string.aura_kbm_game_description
                            KeyboardMouseMode.HYBRID -> R.string.aura_kbm_hybrid_description
                        },
                    ),
                    chosen = item == settings.mode,
                ) { store.persist(settings.copy(mode = item)) }
            } + listOf(
                SettingsItem(
                    key = "menu",
                    title = strings(R.string.aura_kbm_customize_menu),
                    description = strings(R.string.aura_kbm_customize_description),
                ) { onOpen(SettingsSection.KEYBOARD_MOUSE_MENU, "") },
                SettingsItem(
                    key = "game",
                    title = strings(R.string.aura_kbm_customize_game),
                    description = strings(R.string.aura_kbm_customize_description),
                ) { onOpen(SettingsSection.KEYBOARD_MOUSE_GAME, "") },
                SettingsItem(
                    key = "hybrid",
                    title = strings(R.string.aura_kbm_customize_hybrid),
                    description = strings(R.string.aura_kbm_hybrid_binding_description),
                ) { onOpen(SettingsSection.KEYBOARD_MOUSE_HYBRID, "") },
                SettingsItem(
                    key = "auto",
                    title = "${strings(R.string.aura_kbm_auto)} · ${strings(
                        if (settings.autoMode) R.string.aura_on else R.string.aura_off,
                    )}",
                    description = strings(R.string.aura_kbm_auto_description),
                    chosen = settings.autoMode,
                ) { store.persist(settings.copy(autoMode = !settings.autoMode)) },
                SettingsItem(
                    key = "speed",
                    title = "${strings(R.string.aura_kbm_speed)} · ${formatSpeed(settings.speed)}",
                    description = strings(R.string.aura_kbm_speed_description),
                ) { onOpen(SettingsSection.KEYBOARD_MOUSE_SPEED, "") },
            ),
            title = strings(R.string.aura_kbm_title),
            onBack = onBack,
            initialKey = settings.mode.name,
            footer = { Text(strings(R.string.aura_kbm_reserved)) },
        )
    }
}

/**
 * Maps each mode to its localized name. The when covers every enum entry, so it needs no else
 * branch.
 */
fun modeLabel(mode: KeyboardMouseMode, strings: StringResolver): String =
    strings(
        when (mode) {
            KeyboardMouseMode.OFF -> R.string.aura_kbm_off
            KeyboardMouseMode.MENU -> R.string.aura_kbm_menu
            KeyboardMouseMode.GAME -> R.string.aura_kbm_game
            KeyboardMouseMode.HYBRID -> R.string.aura_kbm_hybrid
        },
    )

/**
 * Only the LOADED state passes an argument: the number of loaded bindings, which goes into the
 * format string.
 */
fun autoBindingStatusLabel(result: GameKeymap, strings: StringResolver): String =
    when (result.status) {
        BindingLoadState.LOADED -> strings(R.string.aura_kbm_loaded, result.bindings.size)
        BindingLoadState.READING -> strings(R.string.aura_kbm_reading)
        BindingLoadState.DISABLED -> strings(R.string.aura_kbm_auto_disabled)
        BindingLoadState.UNSUPPORTED -> strings(R.string.aura_kbm_unsupported)
        BindingLoadState.NOT_FOUND -> strings(R.string.aura_kbm_not_found)
        BindingLoadState.NO_BINDINGS -> strings(R.string.aura_kbm_no_bindings)
        BindingLoadState.READ_ERROR -> strings(R.string.aura_kbm_read_error)
    }

/**
 * Only NONE and the mouse entries get localized text. Every other binding, such as keyboard keys,
 * falls back to its toString.
 */
fun bindingLabel(binding: Binding, strings: StringResolver): String = when (binding) {
    Binding.NONE -> strings(R.string.aura_kbm_unassigned)
    Binding.MOUSE_LEFT_BUTTON -> strings(R.string.aura_kbm_mouse_left)
    Binding.MOUSE_RIGHT_BUTTON -> strings(R.string.aura_kbm_mouse_right)
    Binding.MOUSE_MIDDLE_BUTTON -> strings(R.string.aura_kbm_mouse_middle)
    Binding.MOUSE_SCROLL_UP -> strings(R.string.aura_kbm_scroll_up)
    Binding.MOUSE_SCROLL_DOWN -> strings(R.string.aura_kbm_scroll_down)
    Binding.MOUSE_MOVE_UP -> strings(R.string.aura_kbm_move_up)
    Binding.MOUSE_MOVE_DOWN -> strings(R.string.aura_kbm_move_down)
    Binding.MOUSE_MOVE_LEFT -> strings(R.string.aura_kbm_move_left)
    Binding.MOUSE_MOVE_RIGHT -> strings(R.string.aura_kbm_move_right)
    else -> binding.toString()
}

/**
 * A null binding means the mode gives the key no binding, and it is labelled as native input.
 */
private fun bindingOrDefaultLabel(strings: StringResolver, binding: Binding?): String =
    if (binding == null) strings(R.string.aura_kbm_native) else bindingLabel(binding, strings)

fun stickDirectionLabel(
    key: BindingKey,
    layout: ControllerPreset,
    strings: StringResolver,
): String {
    // Keys that carry a keyCode are labelled by that key's display name for the current controller
    // layout. Only keys without one reach the stick-arrow logic below.
    key.keyCode?.let { return it.displayName(layout, strings) }
    // Any key outside the up, down and left groups gets the right arrow. For example RIGHT_DOWN
    // yields the right-stick string followed by "↓".
    val direction = when (key) {
        BindingKey.LEFT_UP,
        BindingKey.RIGHT_UP,
        -> "↑"
        BindingKey.LEFT_DOWN,
        BindingKey.RIGHT_DOWN,
        -> "↓"
        BindingKey.LEFT_LEFT,
        BindingKey.RIGHT_LEFT,
        -> "←"
        else -> "→"
    }
    // The side comes only from the "LEFT_" name prefix, so every other key counts as the right
    // stick.
    val side = if (key.name.startsWith("LEFT_")) {
        strings(R.string.aura_kbm_left_stick)
    } else {
        strings(R.string.aura_kbm_right_stick)
    }
    return "$side $direction"
}

/**
 * Locale.ROOT keeps a dot as the decimal separator in every locale. For example 1.5f formats as
 * "1.50×" and 0.25f as "0.25×".
 */
private fun formatSpeed(speed: Float): String =
    String.format(Locale.ROOT, "%.2f×", speed)
