/*
 * Draws a full-screen game backdrop that fades in when a game id is present and out when it is
 * not. It fits a wallpaper size to the available space, maps the game and size to an entry, and
 * loads artwork for that entry through the application's wallpaper cache. New artwork crossfades
 * over the old, and two gradient scrims sit on top. The onLoaded callback fires only when the
 * loaded artwork matches the requested entry.
 */
package aura.obfuscated

import android.animation.ValueAnimator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import dev.aura.console.AuraApplication

@Composable
fun GameWallpaper(
    game: Game?,
    alpha: () -> Float,
    onLoaded: (Int, GameWallpaperArtwork) -> Unit,
) {
        val gameId = game?.id
        val context = LocalContext.current.applicationContext
        // The cast throws ClassCastException unless the application context is an AuraApplication.
        val wallpaperCache = (context as AuraApplication).wallpaperCache
        // The effect below calls the latest onLoaded through this state, so a new lambda does not
        // restart it.
        val callback by rememberUpdatedState(newValue = onLoaded)
        // When system animations are disabled, a zero duration makes both the visibility fade and
        // the crossfade finish at once.
        val duration = if (ValueAnimator.areAnimatorsEnabled()) 280 else 0
        // The target is 1f whenever gameId is non-null and 0f otherwise, so clearing the game
        // fades the whole box out.
        val visibility = animateFloatAsState(
            targetValue = if (gameId != null) 1f else 0f,
            animationSpec = tween(
                durationMillis = duration,
                easing = FastOutSlowInEasing,
            ),
            label = "game-wallpaper-visibility",
        )

        // The visibility value is read inside the graphicsLayer block, so the fade changes only
        // the layer's alpha during drawing and does not recompose this content.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { applyAlphaFromState(visibility, this) },
        ) {
            // The size can be null, as can the game; either one makes the entry null.
            val size = WallpaperSize.fitWithin(constraints.maxWidth, constraints.maxHeight)
            val entry = if (size != null && game != null) {
                DepotMapperKt.toDepotEntry(game, size)
            } else {
                null
            }
            // The remembered image can still hold artwork for an earlier key, which is why the
            // effect compares image.key with entry.
            val image = rememberGameWallpaper(key = entry, choices = wallpaperCache)
            // The effect restarts whenever the id, entry or image changes, so each matching image
            // is reported once per change.
            LaunchedEffect(gameId, entry, image) {
                // Report the artwork only once it belongs to the requested entry.
                if (gameId != null && image != null && image.key == entry) {
                    callback(gameId, image)
                }
            }
            // With the content key from toContentKey, artwork that has the same key and url does
            // not animate again, and a null image gets a null key.
            AnimatedContent(
                targetState = image,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    buildContentTransform(duration, this)
                },
                contentKey = { toContentKey(it) },
                label = "game-wallpaper",
                // The shared Java lambda body takes the composer explicitly.
                content = { GameWallpaperComposables.GameWallpaper(this, it, currentComposer, 0) },
            )
            // The scrims appear only over loaded artwork, and their opacity follows the caller's
            // alpha lambda rather than visibility.
            if (image != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { applyAlphaFromFunction(alpha, this) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // From the start edge to the end edge, the background opacity falls from 0.96
                    // to 0.78.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        AuraColors.backgroundColor().copy(alpha = 0.96f),
                                        AuraColors.backgroundColor().copy(alpha = 0.84f),
                                        AuraColors.backgroundColor().copy(alpha = 0.78f),
                                    ),
                                ),
                            ),
                    )
                    // The top gets 0.30 of the background color and the bottom 0.35, with a
                    // transparent middle.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        AuraColors.backgroundColor().copy(alpha = 0.30f),
                                        Color.Transparent,
                                        AuraColors.backgroundColor().copy(alpha = 0.35f),
                                    ),
                                ),
                            ),
                    )
                }
            }
        }
}

fun applyAlphaFromState(state: State<Float>, scope: GraphicsLayerScope) {
    scope.alpha = state.value
}

fun applyAlphaFromFunction(alpha: () -> Float, scope: GraphicsLayerScope) {
    scope.alpha = alpha()
}

/**
 * The incoming artwork fades in over the given duration. The outgoing artwork stays drawn until
 * all transitions finish, so no empty frame shows between them.
 */
fun buildContentTransform(
    duration: Int,
    scope: AnimatedContentTransitionScope<GameWallpaperArtwork?>,
): ContentTransform {
    return with(scope) {
        fadeIn(
            animationSpec = tween(
                durationMillis = duration,
                easing = FastOutSlowInEasing,
            ),
        ) togetherWith ExitTransition.KeepUntilTransitionsFinished
    }
}

/**
 * The result is a key and url Pair, or null for null artwork.
 */
fun toContentKey(value: GameWallpaperArtwork?): Any? {
    return value?.let { it.key to it.url }
}
