/*
 * Two-value enum of CPU architectures, X86 then X64, whose entries are exposed as a read-only list
 * in declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum CpuArch {
    X86,
    X64,
    ;

    @NotNull
    public static final EnumEntries<CpuArch> $ENTRIES = EnumEntriesKt.enumEntries(CpuArch.values());
    @NotNull
    public static EnumEntries<CpuArch> getEntries() {
        return $ENTRIES;
    }
}
