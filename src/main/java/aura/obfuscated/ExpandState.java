/*
 * Two requests, Expand and Collapse, that DpadPanelToggle passes to its callback. getEntries
 * returns a list built once from values().
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** 浮层面板的展开 / 折叠请求。 */
public enum ExpandState {
    Expand,
    Collapse;

    private static final EnumEntries<ExpandState> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<ExpandState> getEntries() {
        return ENTRIES;
    }
}
