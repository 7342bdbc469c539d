/*
 * Lists the five stages an install passes through, in declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum InstallStage {
    SCANNING,
    DOWNLOADING,
    INSTALLING,
    VERIFYING,
    WAITING_FOR_CLIENT;

    /**
     * Built once from values(), so getEntries returns the same list on every call.
     */
    private static final EnumEntries<InstallStage> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<InstallStage> getEntries() {
        return entries;
    }
}
