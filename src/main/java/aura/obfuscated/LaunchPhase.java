/*
 * Four launch phases: START, RESUME, OTHER_GAME_RUNNING and CLOSING. getEntries returns an
 * EnumEntries list built once from values().
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** 启动流程的阶段。 */
public enum LaunchPhase {
    START,
    RESUME,
    OTHER_GAME_RUNNING,
    CLOSING;

    private static final EnumEntries<LaunchPhase> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<LaunchPhase> getEntries() {
        return ENTRIES;
    }
}
