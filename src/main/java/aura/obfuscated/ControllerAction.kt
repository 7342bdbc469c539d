/*
 * Lists the controller actions the app handles: the four directions plus confirm and back carry an
 * Android key code, while the page and category actions have none.
 */
package aura.obfuscated

import android.view.KeyEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.input.AppControllerAction")
enum class ControllerAction(val keyCode: Int? = null) {
    CONFIRM(KeyEvent.KEYCODE_DPAD_CENTER),
    BACK(KeyEvent.KEYCODE_BACK),
    UP(KeyEvent.KEYCODE_DPAD_UP),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    PREVIOUS_PAGE,
    NEXT_PAGE,
    NEXT_CATEGORY,
    ;

    val isDirectional: Boolean
        get() = this == UP || this == DOWN || this == LEFT || this == RIGHT
}
