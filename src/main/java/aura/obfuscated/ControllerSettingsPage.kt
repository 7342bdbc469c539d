/*
 * Renders the controller settings screens as one composable that branches on the page's section: a
 * root list for choosing a preset, a custom-binding overview, a binding screen for one action, and
 * a screen for learning the game-menu button. Settings are read as lifecycle-aware state from the
 * view model's app settings holder. Each choice writes back through holder methods and moves
 * between screens with onNavigate or onBack. Key capture runs on the shared input state under a
 * token tied to the route, and is stopped when the page goes inactive, leaves composition, or is
 * closed. Extension functions at the end turn actions, key codes and presets into labels whose
 * button faces change with the preset.
 */
package aura.obfuscated

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import aura.obfuscated.KeyEvents.LocalInputState
import dev.aura.console.R

@Composable
fun ControllerSettingsPage(
    viewModel: AppViewModel,
    page: SettingsPage,
    onBack: () -> Unit,
    onNavigate: (SettingsSection, String) -> Unit,
) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    val holder = viewModel.app.appSettings
    val state by holder.state.collectAsStateWithLifecycle()
    val keyCaptureController = LocalInputState.current
    // Is true only when an input state is provided and its capturing flow currently holds true;
    // with no input state it is false, and the page shows its normal lists.
    val isBindingActive = keyCaptureController?.capturing?.collectAsStateWithLifecycle()?.value == true
    // When this is false, the effect below stops any capture under this page's token, and the back
    // handler is disabled.
    val isPageActive = LocalActive.current
    // Identifies this page's key capture session; renewed whenever the route changes.
    val bindingToken = remember(page.toRoute()) { Any() }
    // Holds the error text from a failed attempt to open Bluetooth settings; the root list shows
    // it as an error note, and null shows nothing.
    var status by remember { mutableStateOf<String?>(null) }
    // Picks the layout used to label key codes. For CUSTOM it classifies the active device, or
    // falls back to GENERIC when no device is connected; otherwise it uses the chosen preset.
    // Example: CUSTOM with no device gives GENERIC, so KEYCODE_BUTTON_A is labelled "A".
    val detectionLayout = state.activeSettings.preset.let { active ->
        if (active == ControllerPreset.CUSTOM) {
            state.activeDevice?.let(ControllerTypeDetector::classify) ?: ControllerPreset.GENERIC
        } else active
    }
    // Is null on the game-menu screen, so a change of device there does not restart the effect. On
    // every other screen a new device id does restart it, which cancels a capture in progress.
    val menuDevice = state.activeDevice.takeIf { page.page != SettingsSection.CONTROLLER_GAME_MENU }

    // Stops only the capture started under this page's token, and does nothing when no input state
    // is provided.
    fun clearBinding() = keyCaptureController?.stopCaptureFor(bindingToken)

    // Every restart or disposal runs onDispose first, so any change of active state, device id,
    // input state or route token, and leaving composition, all end this page's capture.
    DisposableEffect(isPageActive, menuDevice?.id, keyCaptureController, bindingToken) {
        if (!isPageActive) keyCaptureController?.stopCaptureFor(bindingToken)
        onDispose { keyCaptureController?.stopCaptureFor(bindingToken) }
    }

    // Capture is stopped before the action runs, so a capture session does not outlive the screen
    // that started it.
    fun closeWith(action: () -> Unit) {
        clearBinding()
        action()
    }

    // Intercepts back only while this page is active and a capture is running. Pressing back then
    // stops capture and navigates back at the same time; at other times back falls through to
    // other handlers.
    BackHandler(enabled = isPageActive && isBindingActive, onBack = rememberBackAction { closeWith(onBack) })

    // The handler receives the captured key code. The call does nothing when no input state is
    // provided.
    fun beginCapture(handler: (Int) -> Unit) = keyCaptureController?.startCapture(bindingToken, handler)

    // Each result of the axis capture is passed straight to holder.addSetting; that is how
    // game-menu bindings are learned.
    fun beginMenuCapture() = keyCaptureController?.startAxisCapture(bindingToken) {
        holder.addSetting(it)
    }

    // Stores the binding first and then leaves the binding screen. This is used both for a
    // captured key and for a key picked from the list.
    fun submitBinding(code: ControllerAction, keyCode: Int) {
        holder.setBinding(code, keyCode)
        onBack()
    }

    fun selectBinding(code: ControllerAction) {
        // The action's enum name is passed as the route argument; the binding branch maps it back
        // to an action by matching names.
        onNavigate(SettingsSection.CONTROLLER_BINDING, code.name)
    }

    fun openKeyboardMouse() = onNavigate(SettingsSection.CONTROLLER_KEYBOARD_MOUSE, "")

    fun openGameMenu() = onNavigate(SettingsSection.CONTROLLER_GAME_MENU, "")

    // Opening the custom screen also switches the active preset to CUSTOM, so the root list marks
    // the custom item as chosen afterwards.
    fun openCustom() {
        holder.setFilterMode(ControllerPreset.CUSTOM)
        onNavigate(SettingsSection.CONTROLLER_CUSTOM, "")
    }

    fun chooseLayout(layout: ControllerPreset) {
        holder.setFilterMode(layout)
    }

    fun openBluetoothSettings() {
        val result = runCatching {
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        // runCatching turns any exception from startActivity, such as no activity handling the
        // intent, into a status message. A successful launch clears an earlier error.
        status = if (result.isFailure) strings.getFormattedString(R.string.aura_settings_could_not_open) else null
    }

    // CONTROLLER_CUSTOM, CONTROLLER_BINDING and CONTROLLER_GAME_MENU each get their own screen;
    // every other section falls through to the root preset list.
    when (page.page) {
        // One row per ControllerAction, in enum order, followed by a reset row. The custom map
        // must hold every action, because getValue throws when a key is missing. Bound keys are
        // labelled using detectionLayout.
        SettingsSection.CONTROLLER_CUSTOM -> SettingsList(
            items = ControllerAction.entries.map { code ->
                SettingsItem(
                    key = code.name,
                    title = "${code.displayName(strings)} · ${state.saved.custom.getValue(code).displayName(detectionLayout, strings)}",
                    description = strings.getFormattedString(R.string.aura_controller_assign_description),
                    onClick = { selectBinding(code) },
                )
            } + SettingsItem(
                key = "reset",
                title = strings.getFormattedString(R.string.aura_controller_reset_custom),
                description = strings.getFormattedString(R.string.aura_controller_reset_description),
                onClick = holder::resetCustom,
            ),
            title = strings.getFormattedString(R.string.aura_controller_custom),
            onBack = onBack,
        ) {
            // These notes sit under the list, on the custom screen only.
            SettingsNote(strings.getFormattedString(R.string.aura_controller_app_only))
            SettingsNote(strings.getFormattedString(R.string.aura_controller_direction_mapping))
        }
        SettingsSection.CONTROLLER_BINDING -> {
            // An argument that names no ControllerAction renders a list with only a back item and skips
            // the binding screen entirely.
            val code = ControllerAction.entries.firstOrNull { it.name == page.argument } ?: return SettingsList(
                listOf(SettingsItem("back", strings.getFormattedString(R.string.aura_back), "", onClick = onBack)), onBack = onBack,
            )
            // Back from this screen goes through closeWith, so leaving mid-capture also stops the
            // capture.
            SettingsList(
                items = if (isBindingActive) {
                    // During capture the only row is cancel, which stops capture and stays on this
                    // screen; the key the user presses is then handled by submitBinding.
                    listOf(
                        SettingsItem(
                            key = "cancel",
                            title = strings.getFormattedString(R.string.aura_cancel),
                            description = strings.getFormattedString(R.string.aura_controller_capture_hint),
                            onClick = { clearBinding() },
                        ),
                    )
                } else {
                    // Adds the current binding to the allowed keys, and distinct keeps it from
                    // appearing twice. Example: if the action is bound to KEYCODE_BUTTON_C and
                    // that key is not in allowedKeys, it is appended at the end so it can still be
                    // shown as chosen.
                    val allowedKeys = (KeyMapConfig.allowedKeys + state.saved.custom.getValue(code)).distinct()
                    // The capture row is disabled when no input state is provided, since
                    // beginCapture could not start a session.
                    listOf(
                        SettingsItem(
                            "capture",
                            strings.getFormattedString(R.string.aura_controller_press_to_bind),
                            strings.getFormattedString(R.string.aura_controller_capture_description),
                            enabled = keyCaptureController != null,
                            onClick = { beginCapture { submitBinding(code, it) } },
                        ),
                    ) + allowedKeys.map { keyCode ->
                        SettingsItem(
                            key = "key:$keyCode",
                            title = keyCode.displayName(detectionLayout, strings),
                            description = strings.getFormattedString(R.string.aura_controller_bind_to, code.displayName(strings)),
                            chosen = state.saved.custom.getValue(code) == keyCode,
                            onClick = { submitBinding(code, keyCode) },
                        )
                    }
                },
                title = code.displayName(strings),
                onBack = { closeWith(onBack) },
            ) {
                // The note follows the capture state, switching between the capture hint and the
                // assignment description.
                SettingsNote(
                    text = strings.getFormattedString(
                        if (isBindingActive) R.string.aura_controller_capture_hint else R.string.aura_controller_assign_description,
                    ),
                )
            }
        }
        // This screen learns the game-menu button by capture, instead of picking from a list of
        // keys.
        SettingsSection.CONTROLLER_GAME_MENU -> {
            // An empty bindings map means the default menu button is in use, which is why the
            // default row is marked as chosen only then.
            val bindings = state.saved.gameMenuBindings
            SettingsList(
                items = if (isBindingActive) {
                    listOf(
                        SettingsItem(
                            key = "cancel",
                            title = strings.getFormattedString(R.string.aura_cancel),
                            description = strings.getFormattedString(R.string.aura_controller_menu_capture_hint),
                            onClick = { clearBinding() },
                        ),
                    )
                } else {
                    // Learn starts an axis capture, and default calls holder.resetGameMenu.
                    listOf(
                        SettingsItem(
                            "capture",
                            strings.getFormattedString(R.string.aura_controller_menu_learn),
                            strings.getFormattedString(R.string.aura_controller_menu_capture_hint),
                            enabled = keyCaptureController != null,
                            onClick = { beginMenuCapture() },
                        ),
                        SettingsItem(
                            "default",
                            strings.getFormattedString(R.string.aura_controller_menu_default),
                            strings.getFormattedString(R.string.aura_controller_menu_description),
                            chosen = bindings.isEmpty(),
                            onClick = holder::resetGameMenu,
                        ),
                    )
                },
                title = strings.getFormattedString(R.string.aura_controller_game_menu),
                onBack = { closeWith(onBack) },
            ) {
                SettingsNote(
                    text = strings.getFormattedString(
                        if (isBindingActive) R.string.aura_controller_menu_capture_hint else R.string.aura_controller_menu_description,
                    ),
                )
                // Learned bindings are listed only while no capture is running, each with its
                // device name, its key name without the KEYCODE_ prefix, and its scan code.
                if (!isBindingActive) {
                    bindings.values.forEach { binding ->
                        SettingsNote(
                            strings.getFormattedString(
                                R.string.aura_controller_menu_learned,
                                binding.deviceName,
                                binding.keyCode.toLayoutNeutralKeyName(),
                                binding.scanCode,
                            ),
                        )
                    }
                }
                // This note is shown in both capture states.
                SettingsNote(strings.getFormattedString(R.string.aura_controller_menu_no_event))
            }
        }
        else -> SettingsList(
            items = listOf(
                ControllerPreset.XBOX,
                ControllerPreset.SWITCH_PRO,
                ControllerPreset.DUALSHOCK,
                ControllerPreset.DUALSENSE,
            ).map { layout ->
                val preview = KeyMapConfig.keyMapFor(layout)
                // The summary previews that preset's own CONFIRM and BACK keys, labelled with that
                // preset's faces rather than the current layout. The row is chosen only when it
                // equals the active preset, so GENERIC and CUSTOM never mark a preset row.
                SettingsItem(
                    key = layout.name,
                    title = layout.layoutDisplayName(strings),
                    description = strings.getFormattedString(
                        R.string.aura_controller_preset_summary,
                        preview.getValue(ControllerAction.CONFIRM).displayName(layout, strings),
                        preview.getValue(ControllerAction.BACK).displayName(layout, strings),
                    ),
                    chosen = state.activeSettings.preset == layout,
                    onClick = { chooseLayout(layout) },
                )
            } + listOf(
                SettingsItem(
                    key = "keyboard-mouse",
                    title = strings.getFormattedString(R.string.aura_kbm_title),
                    description = strings.getFormattedString(R.string.aura_kbm_description),
                    onClick = ::openKeyboardMouse,
                ),
                SettingsItem(
                    key = "game-menu",
                    title = strings.getFormattedString(R.string.aura_controller_game_menu),
                    description = strings.getFormattedString(R.string.aura_controller_menu_description),
                    onClick = ::openGameMenu,
                ),
                SettingsItem(
                    key = "custom",
                    title = strings.getFormattedString(R.string.aura_controller_custom),
                    description = strings.getFormattedString(R.string.aura_controller_custom_description),
                    chosen = state.activeSettings.preset == ControllerPreset.CUSTOM,
                    onClick = ::openCustom,
                ),
                SettingsItem(
                    key = "automatic",
                    title = strings.getFormattedString(R.string.aura_controller_use_automatic),
                    description = strings.getFormattedString(R.string.aura_controller_automatic_description),
                    onClick = holder::useAutomatic,
                ),
                SettingsItem(
                    key = "bluetooth",
                    title = strings.getFormattedString(R.string.aura_bluetooth_settings),
                    description = strings.getFormattedString(R.string.aura_connect_a_usb_controller_or_pair_a),
                    onClick = ::openBluetoothSettings,
                ),
            ),
            title = strings.getFormattedString(R.string.aura_controller_settings),
            onBack = onBack,
            initialKey = if (state.activeSettings.preset == ControllerPreset.CUSTOM) "custom" else state.activeSettings.preset.name,
        ) {
            // Device notes describe the active device, and say whether its preset comes from a
            // saved profile or from detection.
            val device = state.activeDevice
            if (device == null) {
                SettingsNote(strings.getFormattedString(R.string.aura_controller_disconnected))
            } else {
                SettingsNote(strings.getFormattedString(R.string.aura_controller_current_device, device.name))
                SettingsNote(
                    strings.getFormattedString(
                        if (state.hasProfileForActive) R.string.aura_controller_saved_profile else R.string.aura_controller_detected_profile,
                        state.activeSettings.preset.layoutDisplayName(strings),
                    ),
                )
            }
            SettingsNote(strings.getFormattedString(R.string.aura_controller_app_only))
            // Appears only after a failed attempt to open Bluetooth settings, and stays until a
            // later attempt succeeds.
            status?.let { SettingsNote(text = it, error = true) }
        }
    }
}

/**
 * The when is exhaustive, so a new ControllerAction entry will not compile until it gets a label here.
 */
fun ControllerAction.displayName(strings: StringResolver): String = when (this) {
    ControllerAction.CONFIRM -> strings.getFormattedString(R.string.aura_confirm)
    ControllerAction.BACK -> strings.getFormattedString(R.string.aura_back)
    ControllerAction.UP -> strings.getFormattedString(R.string.aura_controller_up)
    ControllerAction.DOWN -> strings.getFormattedString(R.string.aura_controller_down)
    ControllerAction.LEFT -> strings.getFormattedString(R.string.aura_controller_left)
    ControllerAction.RIGHT -> strings.getFormattedString(R.string.aura_controller_right)
    ControllerAction.PREVIOUS_PAGE -> strings.getFormattedString(R.string.aura_controller_previous_page)
    ControllerAction.NEXT_PAGE -> strings.getFormattedString(R.string.aura_controller_next_page)
    ControllerAction.NEXT_CATEGORY -> strings.getFormattedString(R.string.aura_controller_next_category)
}

/**
 * Android's keyCodeToString gives names such as "KEYCODE_BUTTON_MODE", and removing the prefix
 * leaves "BUTTON_MODE". Unknown codes come back as plain numbers.
 */
private fun Int.toLayoutNeutralKeyName(): String = android.view.KeyEvent.keyCodeToString(this).removePrefix("KEYCODE_")

/**
 * Labels a key code with the face printed on the given preset's controller, and falls back to
 * localized strings or Android's key name for keys with no face.
 */
fun Int.displayName(layout: ControllerPreset, strings: StringResolver): String {
    // DUALSHOCK and DUALSENSE share PlayStation faces; XBOX, GENERIC and CUSTOM all take the last,
    // Xbox-style branch of each case.
    val playStation = layout == ControllerPreset.DUALSHOCK || layout == ControllerPreset.DUALSENSE
    val switch = layout == ControllerPreset.SWITCH_PRO
    return when (this) {
        // The Switch labels swap letters against Android's names: BUTTON_A shows "B" and BUTTON_B
        // shows "A", and BUTTON_X and BUTTON_Y are swapped the same way.
        KeyEvent.KEYCODE_BUTTON_A -> if (playStation) "×" else if (switch) "B" else "A"
        KeyEvent.KEYCODE_BUTTON_B -> if (playStation) "○" else if (switch) "A" else "B"
        KeyEvent.KEYCODE_BUTTON_X -> if (playStation) "□" else if (switch) "Y" else "X"
        KeyEvent.KEYCODE_BUTTON_Y -> if (playStation) "△" else if (switch) "X" else "Y"
        KeyEvent.KEYCODE_BUTTON_L1 -> if (playStation) "L1" else if (switch) "L" else "LB"
        KeyEvent.KEYCODE_BUTTON_R1 -> if (playStation) "R1" else if (switch) "R" else "RB"
        KeyEvent.KEYCODE_BUTTON_L2 -> if (playStation) "L2" else if (switch) "ZL" else "LT"
        KeyEvent.KEYCODE_BUTTON_R2 -> if (playStation) "R2" else if (switch) "ZR" else "RT"
        KeyEvent.KEYCODE_BUTTON_START -> if (playStation) "Options" else if (switch) "+" else "Start / Menu"
        // DUALSENSE is checked before the wider PlayStation flag, so it shows "Create" while
        // DUALSHOCK shows "Share".
        KeyEvent.KEYCODE_BUTTON_SELECT -> {
            if (layout == ControllerPreset.DUALSENSE) "Create" else if (playStation) "Share" else if (switch) "−" else "Select / View"
        }
        KeyEvent.KEYCODE_BUTTON_THUMBL -> "L3"
        KeyEvent.KEYCODE_BUTTON_THUMBR -> "R3"
        KeyEvent.KEYCODE_DPAD_UP -> "↑"
        KeyEvent.KEYCODE_DPAD_DOWN -> "↓"
        KeyEvent.KEYCODE_DPAD_LEFT -> "←"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "→"
        KeyEvent.KEYCODE_BUTTON_C -> "C"
        KeyEvent.KEYCODE_BUTTON_Z -> "Z"
        KeyEvent.KEYCODE_BACK -> strings.getFormattedString(R.string.aura_controller_reported_back)
        KeyEvent.KEYCODE_DPAD_CENTER -> strings.getFormattedString(R.string.aura_controller_dpad_center)
        KeyEvent.KEYCODE_MENU -> strings.getFormattedString(R.string.aura_controller_reported_menu)
        // Both codes get the same fixed label for every layout, since the shown code cannot tell
        // which of these buttons the controller really has.
        KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_SYSRQ -> "Share / Create"
        // Android's BUTTON_1 to BUTTON_16 codes are consecutive, so subtracting BUTTON_1 and
        // adding 1 gives the printed number; for example, BUTTON_5 becomes button 5.
        KeyEvent.KEYCODE_BUTTON_1,
        in KeyEvent.KEYCODE_BUTTON_2..KeyEvent.KEYCODE_BUTTON_16,
        -> strings.getFormattedString(R.string.aura_controller_numbered_button, this - KeyEvent.KEYCODE_BUTTON_1 + 1)
        else -> android.view.KeyEvent.keyCodeToString(this).removePrefix("KEYCODE_")
    }
}

/**
 * The when is exhaustive, so a new ControllerPreset entry needs a name here. Only GENERIC and
 * CUSTOM are localized; the rest are fixed names.
 */
fun ControllerPreset.layoutDisplayName(strings: StringResolver): String = when (this) {
    ControllerPreset.GENERIC -> strings.getFormattedString(R.string.aura_controller_generic)
    ControllerPreset.XBOX -> "Xbox"
    ControllerPreset.SWITCH_PRO -> "Switch Pro"
    ControllerPreset.DUALSHOCK -> "DualShock"
    ControllerPreset.DUALSENSE -> "DualSense"
    ControllerPreset.CUSTOM -> strings.getFormattedString(R.string.aura_controller_custom)
}
