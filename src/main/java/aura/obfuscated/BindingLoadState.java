/*
 * Seven states for loading bindings: DISABLED, then READING, then a failure outcome or LOADED.
 * getEntries returns one EnumEntries list that is cached.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum BindingLoadState {
    DISABLED,
    READING,
    UNSUPPORTED,
    NOT_FOUND,
    NO_BINDINGS,
    READ_ERROR,
    LOADED;

    private static final EnumEntries<BindingLoadState> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<BindingLoadState> getEntries() {
        return ENTRIES;
    }
}
