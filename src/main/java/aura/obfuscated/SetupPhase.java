/*
 * Phases of a setup run in declaration order, from waiting for a log through starting, detecting,
 * planning and applying to finishing.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SetupPhase {
    WAITING_FOR_LOG,
    STARTING,
    DETECTING,
    PLANNING,
    APPLYING,
    FINISHING;

    public static final EnumEntries<SetupPhase> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SetupPhase> getEntries() {
        return entries;
    }
}
