/*
 * Four-constant enum: APP, BUNDLED, UPDATED and SYSTEM. Its EnumEntries is cached once, so
 * getEntries always returns the same list.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum InstallSource {
    APP,
    BUNDLED,
    UPDATED,
    SYSTEM;

    private static final EnumEntries<InstallSource> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<InstallSource> getEntries() {
        return ENTRIES;
    }
}
