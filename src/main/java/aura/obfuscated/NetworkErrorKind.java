/*
 * Ten network failure kinds, from HTTP and DNS errors to size, storage and file-read failures.
 * getEntries returns one EnumEntries list that is cached.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum NetworkErrorKind {
    HTTP,
    DNS,
    TLS,
    TIMEOUT,
    CONNECTION,
    REDIRECT,
    INCOMPLETE,
    SIZE_LIMIT,
    STORAGE,
    FILE_READ;

    private static final EnumEntries<NetworkErrorKind> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<NetworkErrorKind> getEntries() {
        return ENTRIES;
    }
}
