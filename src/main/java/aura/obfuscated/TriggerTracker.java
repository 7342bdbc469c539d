/*
 * Turns raw trigger and right-stick readings into press, release and direction events, and keeps
 * the last state between calls. A trigger counts as pressed above 0.55 and stays pressed until it
 * drops to 0.35 or below. The stick uses the same two thresholds to pick its direction.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class TriggerTracker {
    public static final int $stable = 8;

    public boolean leftTriggerPressed;
    public boolean rightTriggerPressed;

    @Nullable
    public Direction stickState;

    @NotNull
    public final List<GamepadInputEvent> updateTriggers(float left, float right, float stickX, float stickY) {
        List<GamepadInputEvent> events = new ArrayList<>();
        // Hysteresis example: a released trigger at 0.5 stays up, goes down at 0.6, and then still
        // counts as held at 0.4.
        boolean nextLeft = leftTriggerPressed ? left > 0.35f : left > 0.55f;
        boolean nextRight = rightTriggerPressed ? right > 0.35f : right > 0.55f;
        if (nextLeft != leftTriggerPressed) {
            events.add(nextLeft ? GamepadInputEvent.LeftTriggerDown : GamepadInputEvent.LeftTriggerUp);
        }
        if (nextRight != rightTriggerPressed) {
            events.add(nextRight ? GamepadInputEvent.RightTriggerDown : GamepadInputEvent.RightTriggerUp);
        }
        leftTriggerPressed = nextLeft;
        rightTriggerPressed = nextRight;
        // Entering a direction from none needs 0.55; keeping or changing a direction needs only
        // 0.35.
        float threshold = stickState == null ? 0.55f : 0.35f;
        Direction next = DirectionUtils.directionOf(stickX, stickY, threshold);
        // Going back to no direction updates the state but adds no event; only a new non-null
        // direction adds RightStick, after any trigger events.
        if (next != stickState) {
            stickState = next;
            if (next != null) {
                events.add(GamepadInputEvent.RightStick);
            }
        }
        return events;
    }
}
