/*
 * Provides one composable lambda that draws a game's wallpaper inside AnimatedContent: given the
 * artwork for the shown content state, it renders GameWallpaperImage, or nothing when the artwork
 * is null. The lambda is built once when the class loads and read through getWallpaperLambda;
 * trace events start and end around the body only while Compose tracing is active.
 */
package aura.obfuscated;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import org.jetbrains.annotations.NotNull;

public final class GameWallpaperComposables {
    @NotNull
    public static final GameWallpaperComposables INSTANCE = new GameWallpaperComposables();
    @NotNull
    public static Function4<AnimatedContentScope, GameWallpaperArtwork, Composer, Integer, Unit> wallpaperLambda = (Function4) ComposableLambdaKt.composableLambdaInstance(-1142580668, false, (Function4) (scope, artwork, composer, changed) -> {
        return GameWallpaper((AnimatedContentScope) scope, (GameWallpaperArtwork) artwork, (Composer) composer, (Integer) changed);
    });

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public static final Unit GameWallpaper(AnimatedContentScope scope, GameWallpaperArtwork artwork, Composer composer, int changed) {
        scope.getClass();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1142580668, changed, -1, "dev.aura.console.ui.ComposableSingletons$GameWallpaperKt.lambda$-1142580668.<anonymous> (GameWallpaper.kt:55)");
        }

        // Each branch opens its own replace group with a distinct key, so switching between
        // artwork and no artwork replaces that group's contents instead of reusing them; the null
        // branch still opens and closes an empty group so both paths leave the same group
        // structure.
        if (artwork != null) {
            composer.startReplaceGroup(1491607327);
            GameWallpaperImageKt.GameWallpaperImage(artwork, composer, changed >> 3 & 14);
            composer.endReplaceGroup();
        } else {
            composer.startReplaceGroup(-1004787170);
            composer.endReplaceGroup();
        }

        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
            return Unit.INSTANCE;
        } else {
            return Unit.INSTANCE;
        }
    }

    @NotNull
    public final Function4<AnimatedContentScope, GameWallpaperArtwork, Composer, Integer, Unit> getWallpaperLambda() {
        return wallpaperLambda;
    }
}
