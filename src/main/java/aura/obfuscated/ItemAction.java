/*
 * Three item actions, OPEN, CLOSE and DELETE. getEntries returns them as a read-only list in that
 * declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ItemAction {
    OPEN,
    CLOSE,
    DELETE,
    ;

    @NotNull
    public static final EnumEntries<ItemAction> $ENTRIES = EnumEntriesKt.enumEntries(ItemAction.values());
    @NotNull
    public static EnumEntries<ItemAction> getEntries() {
        return $ENTRIES;
    }
}
