/*
 * Turns continuous axis values into discrete key press and release entries, with a higher
 * threshold to engage than to stay engaged. The stick values become D-pad codes, and two further
 * values drive L2 and R2. updateAxes is called with each new set of values and returns only the
 * changes since the last call. nextRepeat yields auto-repeat presses for the direction held now,
 * and releaseAll emits releases for everything still held and clears the four fields these calls
 * share.
 */
package aura.obfuscated;

import android.view.KeyEvent;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class DirectionalInputState {
    @Nullable
    public Direction currentDirection;
    /**
     * Counts repeats of the current direction; it is reset to 0 whenever the direction changes or
     * everything is released.
     */
    public int repeatCount;
    public boolean horizontalActive;
    public boolean verticalActive;

    @Nullable
    public final Direction getActiveDirection() {
        return currentDirection;
    }

    @NotNull
    public final List<ControllerAxisKey> updateAxes(float x, float y, float hatX, float hatY) {
        List<ControllerAxisKey> changes = CollectionsKt.createListBuilder();

        // Lower thresholds while already engaged, so values near the edge don't flicker
        float threshold = currentDirection == null ? 0.55F : 0.35F;
        // DirectionUtils picks the direction for the stick values and threshold; a null result is
        // treated as no direction held.
        Direction newDirection = DirectionUtils.directionOf(x, y, threshold);
        Direction previousDirection = currentDirection;
        // On a change, the old direction's release is added ahead of the new direction's press in
        // the returned list.
        if (newDirection != previousDirection) {
            if (previousDirection != null) {
                changes.add(new ControllerAxisKey(toKeyCode(previousDirection), false, 0, false));
            }
            currentDirection = newDirection;
            repeatCount = 0;
            if (newDirection != null) {
                changes.add(new ControllerAxisKey(toKeyCode(newDirection), true, 0, false));
            }
        }

        boolean wasHorizontalActive = horizontalActive;
        // hatX and hatY drive L2 and R2 with the same hysteresis: with L2 off, 0.5 does not press
        // it (it needs over 0.55); once it is on, 0.4 keeps it held and 0.3 releases it.
        boolean horizontalNow = hatX > (wasHorizontalActive ? 0.35F : 0.55F);
        boolean verticalNow = hatY > (verticalActive ? 0.35F : 0.55F);
        if (horizontalNow != wasHorizontalActive) {
            changes.add(new ControllerAxisKey(KeyEvent.KEYCODE_BUTTON_L2, horizontalNow, 0, false));
        }
        if (verticalNow != verticalActive) {
            changes.add(new ControllerAxisKey(KeyEvent.KEYCODE_BUTTON_R2, verticalNow, 0, false));
        }
        horizontalActive = horizontalNow;
        verticalActive = verticalNow;

        return CollectionsKt.build(changes);
    }

    @Nullable
    public final ControllerAxisKey nextRepeat() {
        Direction direction = currentDirection;
        if (direction != null) {
            int keyCode = toKeyCode(direction);
            // Incremented before use, so the first repeat after a press carries count 1.
            repeatCount = repeatCount + 1;
            return new ControllerAxisKey(keyCode, true, repeatCount, false);
        }
        return null;
    }

    @NotNull
    public final List<ControllerAxisKey> releaseAll() {
        List<ControllerAxisKey> changes = CollectionsKt.createListBuilder();
        Direction direction = currentDirection;
        if (direction != null) {
            // Only releaseAll passes true as the last argument.
            changes.add(new ControllerAxisKey(toKeyCode(direction), false, 0, true));
        }
        if (horizontalActive) {
            changes.add(new ControllerAxisKey(KeyEvent.KEYCODE_BUTTON_L2, false, 0, true));
        }
        if (verticalActive) {
            changes.add(new ControllerAxisKey(KeyEvent.KEYCODE_BUTTON_R2, false, 0, true));
        }
        currentDirection = null;
        repeatCount = 0;
        horizontalActive = false;
        verticalActive = false;
        return CollectionsKt.build(changes);
    }

    public final int toKeyCode(Direction direction) {
        switch (direction) {
            case Up:
                return KeyEvent.KEYCODE_DPAD_UP;
            case Down:
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case Left:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case Right:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
