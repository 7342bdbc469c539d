/*
 * Maps a two-axis stick reading to one of four Directions, or null when both axes stay inside the
 * dead zone; the five-argument overload substitutes a 0.55 dead zone when the mask has its 4 bit
 * set.
 */
package aura.obfuscated;

import org.jetbrains.annotations.Nullable;

public final class DirectionUtils {
    @Nullable
    public static final Direction directionOf(float x, float y, float deadZone) {
        float absX = Math.abs(x);
        float absY = Math.abs(y);
        float strength = Math.max(absX, absY);
        if (strength < deadZone) {
            return null;
        } else if (absX > absY) {
            return x > 0.0F ? Direction.Right : Direction.Left;
        } else {
            return y > 0.0F ? Direction.Down : Direction.Up;
        }
    }

    public static Direction directionOf(float x, float y, float deadZone, int defaultsMask, Object marker) {
        if ((defaultsMask & 4) != 0) {
            deadZone = 0.55F;
        }

        return directionOf(x, y, deadZone);
    }
}
