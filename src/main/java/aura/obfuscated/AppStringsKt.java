/*
 * Supplies a LocalizedStrings for the current composition, built from the Android context and kept
 * across recompositions. A new instance is made on the first composition or when the context or
 * configuration object changes, so a locale or other configuration change yields fresh strings;
 * otherwise the remembered instance is returned.
 */
package aura.obfuscated;

import android.content.Context;
import android.content.res.Configuration;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppStringsKt {
    @NotNull
    public static final LocalizedStrings rememberAppStrings(@Nullable Composer $composer, int $changed) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-767543297, $changed, -1, "dev.aura.console.i18n.rememberAppStrings (AppStrings.kt:24)");
        }

        Context context = (Context)$composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        Configuration configuration = (Configuration)$composer.consume(AndroidCompositionLocals_androidKt.getLocalConfiguration());
        // Uses | rather than || so changed() runs for both keys on every pass, keeping the
        // composer's recorded keys in a fixed order.
        boolean invalid = $composer.changed(context) | $composer.changed(configuration);

        Object remembered = $composer.rememberedValue();
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            Object value = new LocalizedStrings(context);
            remembered = value;
            $composer.updateRememberedValue(value);
        }

        LocalizedStrings strings = (LocalizedStrings)remembered;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }

        return strings;
    }
}
