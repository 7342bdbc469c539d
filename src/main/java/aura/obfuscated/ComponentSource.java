package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Where a component comes from; entries keeps declaration order.
 */
public enum ComponentSource {
    STEAM,
    LOCAL,
    CONTAINER,
    SYSTEM;

    public static final EnumEntries<ComponentSource> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ComponentSource> getEntries() {
        return entries;
    }
}
