/*
 * Four navigation outcomes that DialogKeyHandler maps key codes to; $ENTRIES is built once from
 * createValues(), so getEntries() keeps declaration order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum DialogAction {
    Previous,
    Next,
    Confirm,
    Dismiss;

    public static final EnumEntries<DialogAction> $ENTRIES = EnumEntriesKt.enumEntries(createValues());

    @NotNull
    public static EnumEntries<DialogAction> getEntries() {
        return $ENTRIES;
    }

    public static final DialogAction[] createValues() {
        return new DialogAction[]{Previous, Next, Confirm, Dismiss};
    }
}
