/*
 * Two overlay targets, menu and background, with ENTRIES built once from values() and returned by
 * getEntries.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum OverlayTarget {
    MENU,
    BACKGROUND;

    public static final EnumEntries<OverlayTarget> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<OverlayTarget> getEntries() {
        return ENTRIES;
    }
}
