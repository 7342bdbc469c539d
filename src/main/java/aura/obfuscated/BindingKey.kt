package aura.obfuscated

import android.view.KeyEvent

/**
 * Gamepad inputs that keyboard/mouse bindings attach to. Buttons and the d-pad carry their key
 * code; stick directions have none and come from the axes. Names are what gets stored.
 */
enum class BindingKey(val keyCode: Int? = null) {
    A(KeyEvent.KEYCODE_BUTTON_A),
    B(KeyEvent.KEYCODE_BUTTON_B),
    X(KeyEvent.KEYCODE_BUTTON_X),
    Y(KeyEvent.KEYCODE_BUTTON_Y),
    L1(KeyEvent.KEYCODE_BUTTON_L1),
    R1(KeyEvent.KEYCODE_BUTTON_R1),
    L2(KeyEvent.KEYCODE_BUTTON_L2),
    R2(KeyEvent.KEYCODE_BUTTON_R2),
    L3(KeyEvent.KEYCODE_BUTTON_THUMBL),
    R3(KeyEvent.KEYCODE_BUTTON_THUMBR),
    START(KeyEvent.KEYCODE_BUTTON_START),
    UP(KeyEvent.KEYCODE_DPAD_UP),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    LEFT_UP,
    LEFT_DOWN,
    LEFT_LEFT,
    LEFT_RIGHT,
    RIGHT_UP,
    RIGHT_DOWN,
    RIGHT_LEFT,
    RIGHT_RIGHT,
    ;

    companion object {
        // Null for key codes no entry carries, such as Select.
        fun fromKeyCode(keyCode: Int): BindingKey? = entries.firstOrNull { it.keyCode == keyCode }
    }
}
