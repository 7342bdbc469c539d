/*
 * Lists the four screens the app can show; ENTRIES is built once from values(), and getEntries
 * returns that same list each time.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AppScreen {
    PLATFORM,
    LOADING,
    LOGIN,
    CONSOLE;

    private static final EnumEntries<AppScreen> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<AppScreen> getEntries() {
        return ENTRIES;
    }
}
