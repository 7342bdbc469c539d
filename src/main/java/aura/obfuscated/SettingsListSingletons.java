/*
 * Holds two shared composable lambdas whose bodies emit no UI. One takes a ColumnScope and a
 * SettingsItem; the other takes only a ColumnScope. Each field wraps one of the static methods
 * below through composableLambdaInstance when the class loads, and each getter returns its field.
 * The fields are public and not final, so an assignment changes what the getters return.
 */
package aura.obfuscated;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

import org.jetbrains.annotations.NotNull;

public final class SettingsListSingletons {
    @NotNull
    public static final SettingsListSingletons INSTANCE = new SettingsListSingletons();
    /**
     * Built with tracking off (second argument false). The block captures nothing, so this one
     * instance serves every use. The key matches the one emptyItemSlot passes to traceEventStart.
     */
    @NotNull
    public static Function4<ColumnScope, SettingsItem, Composer, Integer, Unit> lambda1339551199 = (Function4)(ComposableLambdaKt.composableLambdaInstance(1339551199, false,
            (Function4) (scope, item, composer, changed) -> emptyItemSlot((ColumnScope) scope, (SettingsItem) item,
                    (Composer) composer, ((Integer) changed).intValue())));
    @NotNull
    public static Function3<ColumnScope, Composer, Integer, Unit> lambda1525276200 = (Function3)(ComposableLambdaKt.composableLambdaInstance(1525276200, false,
            (Function3) (scope, composer, changed) -> emptySlot((ColumnScope) scope, (Composer) composer,
                    ((Integer) changed).intValue())));

    // Item slot that renders nothing.
    @Composable
    public static final Unit emptyItemSlot(ColumnScope scope, SettingsItem item, Composer composer, int changed) {
        // The first argument is false only when changed & 0x81 equals 0x80, meaning bit 7 set and
        // bit 0 clear. For example, changed 0x80 gives false and changed 0x81 gives true.
        if (composer.shouldExecute((changed & 0x81) != 128, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1339551199, changed, -1,
                        "dev.aura.console.ui.ComposableSingletons$SettingsListKt.lambda$1339551199.<anonymous> (SettingsList.kt:48)");
            }
            // Nothing is emitted between the trace calls, so the traced region is empty.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Column slot that renders nothing.
    @Composable
    public static final Unit emptySlot(ColumnScope scope, Composer composer, int changed) {
        // Same test with mask 0x11: the first argument is false only when bit 4 is set and bit 0
        // is clear, as with changed 0x10.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1525276200, changed, -1,
                        "dev.aura.console.ui.ComposableSingletons$SettingsListKt.lambda$1525276200.<anonymous> (SettingsList.kt:49)");
            }
            // Nothing is emitted here, so the trace start and end bracket an empty body.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the current value of the public field, which may have been reassigned since class
     * load.
     */
    @NotNull
    public final Function4<ColumnScope, SettingsItem, Composer, Integer, Unit> getLambda1339551199$console_debug() {
        return lambda1339551199;
    }

    @NotNull
    public final Function3<ColumnScope, Composer, Integer, Unit> getLambda1525276200$console_debug() {
        return lambda1525276200;
    }
}
