package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ComponentTask {
    DOWNLOAD,
    COMPONENT_CHECK;

    public static final EnumEntries<ComponentTask> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ComponentTask> getEntries() {
        return entries;
    }
}
