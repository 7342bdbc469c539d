/*
 * Gamepad events: a separate press and release for each trigger, and one event when the right
 * stick reaches a new direction.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum GamepadInputEvent {
    LeftTriggerDown,
    LeftTriggerUp,
    RightTriggerDown,
    RightTriggerUp,
    RightStick;

    public static final EnumEntries<GamepadInputEvent> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<GamepadInputEvent> getEntries() {
        return entries;
    }
}
