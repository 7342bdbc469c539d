/*
 * Immutable width-by-height pair compared by value: equals and hashCode both use the two ints,
 * copy returns a new instance, and toString prints forms such as 1920x1080.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 1)
public final class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Widens width to long before multiplying so large sizes don't overflow int: 50000x50000 gives
     * 2,500,000,000, which is past Integer.MAX_VALUE.
     */
    public final long getArea() {
        return (long) width * height;
    }

    @Override
    @NotNull
    public String toString() {
        return width + "x" + height;
    }

    public final int component1() {
        return width;
    }

    public final int component2() {
        return height;
    }

    @NotNull
    public final Dimensions copy(int width, int height) {
        return new Dimensions(width, height);
    }

    @Override
    public int hashCode() {
        // Mixes the two fields with the usual factor 31, so 2x3 and 3x2 hash differently (65
        // versus 95).
        return Integer.hashCode(width) * 31 + Integer.hashCode(height);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimensions)) {
            return false;
        }
        Dimensions other = (Dimensions) o;
        if (width != other.width) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        return true;
    }
}
