/*
 * Decides whether a KeyEvent comes from a gamepad: a gamepad key code or a gamepad or joystick
 * source is enough, and otherwise the event's non-virtual device must support one of those two
 * sources.
 */
package aura.obfuscated;

import android.view.InputDevice;
import android.view.KeyEvent;

import org.jetbrains.annotations.NotNull;

public final class GamepadKeyEvents {
    // 1025 is SOURCE_GAMEPAD, 16777232 is SOURCE_JOYSTICK
    public static final boolean isGamepadEvent(@NotNull KeyEvent event) {
        event.getClass();
        InputDevice device;
        notGamepad: {
            if (!KeyEvent.isGamepadButton(event.getKeyCode()) && !event.isFromSource(1025) && !event.isFromSource(16777232)) {
                device = event.getDevice();
                // A missing device, as well as a virtual one, falls through to false.
                if (device == null || device.isVirtual() || !device.supportsSource(1025) && !device.supportsSource(16777232)) {
                    break notGamepad;
                }
            }

            return true;
        }

        return false;
    }
}
