/*
 * Lists three screen regions, TOP, BOTTOM and CONTENT, and exposes them through the entries list
 * in declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ScreenRegion {
    TOP,
    BOTTOM,
    CONTENT;

    public static final EnumEntries<ScreenRegion> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ScreenRegion> getEntries() {
        return entries;
    }
}
