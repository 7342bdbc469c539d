/*
 * Names the two archive formats, SEVEN_Z and ZIP, and exposes them through the entries list in
 * declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ArchiveFormat {
    SEVEN_Z,
    ZIP;

    public static final EnumEntries<ArchiveFormat> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ArchiveFormat> getEntries() {
        return entries;
    }
}
