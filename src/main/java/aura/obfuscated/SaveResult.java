/*
 * Outcomes of a save attempt: saved, cancelled, failed fully or partly, interrupted, or stopped
 * because the picker failed.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SaveResult {
    SAVED, CANCELLED, FAILED, FAILED_PARTIAL, INTERRUPTED, PICKER_FAILED;

    public static final EnumEntries<SaveResult> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SaveResult> getEntries() {
        return entries;
    }
}
