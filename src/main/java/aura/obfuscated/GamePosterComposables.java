/*
 * Holds one composable lambda for a BoxScope overlay that emits no UI: GamePosterOverlay only
 * decides whether its body may be skipped and brackets that body with Compose trace events when
 * tracing is active. The lambda is created once when the class loads and is handed out through
 * getPosterLambda, so callers share that single instance.
 */
package aura.obfuscated;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;

public final class GamePosterComposables {
    @NotNull
    public static final GamePosterComposables INSTANCE = new GamePosterComposables();
    @NotNull
    public static Function3<BoxScope, Composer, Integer, Unit> posterLambda = (Function3) ComposableLambdaKt.composableLambdaInstance(-1182217646, false, (Function3) (scope, composer, changed) -> {
        return GamePosterOverlay((BoxScope) scope, (Composer) composer, (Integer) changed);
    });

    @Composable
    public static final Unit GamePosterOverlay(BoxScope scope, Composer composer, int changed) {
        // Throws NullPointerException for a null scope; the scope is not used otherwise.
        scope.getClass();
        // shouldExecute decides from the changed bits whether the body must run; when it returns
        // false, skipToGroupEnd keeps the previously composed output.
        if (composer.shouldExecute((changed & 17) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1182217646, changed, -1, "dev.aura.console.ui.ComposableSingletons$GamePosterKt.lambda$-1182217646.<anonymous> (GamePoster.kt:43)");
            }

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return Unit.INSTANCE;
            } else {
                return Unit.INSTANCE;
            }
        } else {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
    }

    @NotNull
    public final Function3<BoxScope, Composer, Integer, Unit> getPosterLambda() {
        return posterLambda;
    }
}
