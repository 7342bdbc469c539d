/*
 * Two-value enum, STEAM or LOCAL, marking where a game entry comes from. Its EnumEntries is cached
 * once for getEntries.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** 游戏条目的内容来源。 */
public enum ContentSource {
    STEAM,
    LOCAL;

    private static final EnumEntries<ContentSource> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ContentSource> getEntries() {
        return ENTRIES;
    }
}
