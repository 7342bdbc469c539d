/*
 * Composable that places the given content under the SaveableStateHolder entry with the fixed key
 * "console", so saveable state inside it is kept by the holder under that key. The outer function
 * decides from the change flags whether it may skip, then registers a restart lambda so Compose
 * can rerun it with the same arguments.
 */
package aura.obfuscated;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.saveable.SaveableStateHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SavedConsoleContentKt {
    @Composable
    public static final void SavedConsoleContent(@NotNull SaveableStateHolder stateHolder,
            @NotNull Function2<? super Composer, ? super Integer, Unit> content, @Nullable Composer composer,
            int changed) {
        Composer restartComposer = composer.startRestartGroup(882714153);
        int dirty;
        // Bits 1-2 of changed describe stateHolder and bits 4-5 describe content. When the caller
        // left them unset, the instance is compared: 4 or 32 marks it changed, and 2 or 16 marks
        // it unchanged.
        if ((changed & 6) == 0) {
            dirty = changed | (restartComposer.changedInstance(stateHolder) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= restartComposer.changedInstance(content) ? 32 : 16;
        }
        // The call is treated as skippable only when dirty & 0x13 equals 18, meaning both
        // arguments are unchanged (2|16) and the force bit 0 is clear.
        if (restartComposer.shouldExecute((dirty & 0x13) != 18, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(882714153, dirty, -1,
                        "dev.aura.console.ui.SavedConsoleContent (ConsoleContentHost.kt:14)");
            }
            // 0x36 marks the literal key and the remembered lambda as static, and dirty << 6 &
            // 0x380 moves stateHolder's bits 1-3 into bits 7-9 of that call's flags.
            stateHolder.SaveableStateProvider("console",
                    (Function2) ComposableLambdaKt.rememberComposableLambda(1147559144, true,
                            (Function2<Composer, Integer, Unit>) (innerComposer, innerChanged) -> {
                                // The wrapper lambda reruns unless its flags say unchanged and not
                                // forced.
                                if (innerComposer.shouldExecute((innerChanged & 3) != 2, innerChanged & 1)) {
                                    if (ComposerKt.isTraceInProgress()) {
                                        ComposerKt.traceEventStart(1147559144, innerChanged, -1,
                                                "dev.aura.console.ui.SavedConsoleContent.<anonymous> (ConsoleContentHost.kt:15)");
                                    }
                                    content.invoke(innerComposer, 0);
                                    if (ComposerKt.isTraceInProgress()) {
                                        ComposerKt.traceEventEnd();
                                    }
                                } else {
                                    innerComposer.skipToGroupEnd();
                                }
                                return Unit.INSTANCE;
                            },
                            restartComposer, 54),
                    restartComposer, dirty << 6 & 0x380 | 0x36);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            restartComposer.skipToGroupEnd();
        }
        ScopeUpdateScope scope = restartComposer.endRestartGroup();
        if (scope != null) {
            // updateChangedFlags(changed | 1) sets the force bit so the restarted call executes
            // instead of skipping.
            scope.updateScope((nextComposer, force) -> {
                SavedConsoleContent(stateHolder, content, nextComposer,
                        RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
            });
        }
    }
}
