/*
 * Binds controller actions to Android key codes and keeps those bindings one-to-one when a user
 * rebinds a button. keyMapFor returns the default bindings or a variant for one preset.
 * isValidMapping checks that a map covers every action exactly once, with distinct codes drawn
 * from systemKeys. remapKey accepts only a valid map and a code from systemKeys, and it swaps
 * bindings so that its result still passes that check.
 */
package aura.obfuscated

import android.view.KeyEvent

object KeyMapConfig {
    val keyMap: Map<ControllerAction, Int> = mapOf(
        ControllerAction.CONFIRM to KeyEvent.KEYCODE_BUTTON_A,
        ControllerAction.BACK to KeyEvent.KEYCODE_BUTTON_B,
        ControllerAction.UP to KeyEvent.KEYCODE_DPAD_UP,
        ControllerAction.DOWN to KeyEvent.KEYCODE_DPAD_DOWN,
        ControllerAction.LEFT to KeyEvent.KEYCODE_DPAD_LEFT,
        ControllerAction.RIGHT to KeyEvent.KEYCODE_DPAD_RIGHT,
        ControllerAction.PREVIOUS_PAGE to KeyEvent.KEYCODE_BUTTON_L1,
        ControllerAction.NEXT_PAGE to KeyEvent.KEYCODE_BUTTON_R1,
        ControllerAction.NEXT_CATEGORY to KeyEvent.KEYCODE_BUTTON_Y
    )

    /**
     * These face buttons, shoulders, triggers, sticks and d-pad directions all fall inside
     * systemKeys.
     */
    val allowedKeys: List<Int> = listOf(
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT
    )

    /**
     * Building a set collapses any duplicates. The range adds the generic codes KEYCODE_BUTTON_1
     * through KEYCODE_BUTTON_16.
     */
    val systemKeys: Set<Int> = (allowedKeys + listOf(
        KeyEvent.KEYCODE_BUTTON_C,
        KeyEvent.KEYCODE_BUTTON_Z,
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_MENU
    ) + (KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_16)).toSet()

    /**
     * Map `+` lets the right-hand entries win, so SWITCH_PRO swaps A and B between CONFIRM and
     * BACK and moves NEXT_CATEGORY to X. Every other preset gets the default map.
     */
    fun keyMapFor(preset: ControllerPreset): Map<ControllerAction, Int> {
        if (preset == ControllerPreset.SWITCH_PRO) {
            return keyMap + mapOf(
                ControllerAction.CONFIRM to KeyEvent.KEYCODE_BUTTON_B,
                ControllerAction.BACK to KeyEvent.KEYCODE_BUTTON_A,
                ControllerAction.NEXT_CATEGORY to KeyEvent.KEYCODE_BUTTON_X
            )
        }
        return keyMap
    }

    fun isValidMapping(map: Map<ControllerAction, Int>): Boolean {
        return map.keys == ControllerAction.entries.toSet()
                && map.values.toSet().size == map.size
                && map.values.all { it in systemKeys }
    }

    fun remapKey(
        map: Map<ControllerAction, Int>,
        action: ControllerAction,
        keyCode: Int
    ): Map<ControllerAction, Int> {
        // require throws IllegalArgumentException, so an incomplete or duplicated map, or a key
        // code outside systemKeys, fails here.
        require(isValidMapping(map))
        require(keyCode in systemKeys)

        val previousKey = map.getValue(action)
        // Because the map is valid, at most one action can already hold keyCode.
        val conflictingAction = map.entries.firstOrNull { it.value == keyCode }?.key
        val updated = map.toMutableMap()
        updated[action] = keyCode
        // The displaced action takes over the old key. On the default map, rebinding CONFIRM to
        // BUTTON_B gives CONFIRM→B and BACK→A. Rebinding an action to the key it already has
        // leaves the map unchanged.
        if (conflictingAction != null && conflictingAction != action) {
            updated[conflictingAction] = previousKey
        }
        return updated.toMap()
    }
}
