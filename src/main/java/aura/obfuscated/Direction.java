/*
 * Four screen directions, with ENTRIES built once from values() so getEntries returns the same
 * list on every call.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum Direction {
    Up,
    Down,
    Left,
    Right;

    public static final EnumEntries<Direction> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<Direction> getEntries() {
        return ENTRIES;
    }
}
