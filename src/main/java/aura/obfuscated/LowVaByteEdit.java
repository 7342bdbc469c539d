/*
 * Immutable value holding a long offset with original and candidate ints; equality, hashing and
 * copying all use the three fields together.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 1)
public final class LowVaByteEdit {
    public static int $stable;
    public final int candidate;
    public final long offset;
    public final int original;

    // Applies the default arguments of copy selected by the mask
    public static LowVaByteEdit copy$default(LowVaByteEdit lowVaByteEdit, long offset, int original, int candidate, int mask, Object marker) {
        // Set bits keep the current value: copy$default(e, 0, 0, 9, 3, null) keeps e's offset and
        // original and sets candidate to 9.
        if ((mask & 1) != 0) {
            offset = lowVaByteEdit.offset;
        }
        if ((mask & 2) != 0) {
            original = lowVaByteEdit.original;
        }
        if ((mask & 4) != 0) {
            candidate = lowVaByteEdit.candidate;
        }
        return lowVaByteEdit.copy(offset, original, candidate);
    }

    /**
     * Positional order is offset, original, candidate, as in the constructor and copy, not the
     * order in which the fields are declared.
     */
    public final long component1() {
        return this.offset;
    }

    public final int component2() {
        return this.original;
    }

    public final int component3() {
        return this.candidate;
    }

    @NotNull
    public final LowVaByteEdit copy(long offset, int original, int candidate) {
        return new LowVaByteEdit(offset, original, candidate);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LowVaByteEdit)) {
            return false;
        }
        LowVaByteEdit lowVaByteEdit = (LowVaByteEdit) other;
        return this.offset == lowVaByteEdit.offset && this.original == lowVaByteEdit.original && this.candidate == lowVaByteEdit.candidate;
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 so equal edits hash equally; offset 0, original 1,
        // candidate 2 gives (0 * 31 + 1) * 31 + 2 = 33.
        return (((Long.hashCode(this.offset) * 31) + Integer.hashCode(this.original)) * 31) + Integer.hashCode(this.candidate);
    }

    @Override
    @NotNull
    public String toString() {
        return "LowVaByteEdit(offset=" + this.offset + ", original=" + this.original + ", candidate=" + this.candidate + ")";
    }

    public LowVaByteEdit(long offset, int original, int candidate) {
        this.offset = offset;
        this.original = original;
        this.candidate = candidate;
    }

    public final long getOffset() {
        return this.offset;
    }

    public final int getOriginal() {
        return this.original;
    }

    public final int getCandidate() {
        return this.candidate;
    }
}
