/*
 * Drives a one-time entrance animation for a list of console items. rememberConsoleEntrance keeps
 * one shared progress value from 0 to 1 and an entered flag, and both survive recomposition.
 * consoleEntranceModifier reads that progress on every draw. It turns progress into milliseconds
 * on a 1,260 ms timeline and gives each item its own delayed window for fading and sliding in.
 * Once entered is set, the effect does nothing more, so the animation plays at most once.
 */
package aura.obfuscated

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

@Composable
fun rememberConsoleEntrance(startHidden: Boolean, animate: Boolean, isResumed: Boolean, lifecycleState: Lifecycle.State): State<Float> {
    val animatable = remember {
        Animatable(if (startHidden) 0f else 1f)
    }
    val entered = remember {
        mutableStateOf(!startHidden)
    }

    // The effect restarts whenever animate, isResumed or lifecycleState changes, and the entered
    // check at the top makes each later run a no-op.
    LaunchedEffect(animate, isResumed, lifecycleState) {
        if (entered.value) {
            return@LaunchedEffect
        }

        // When the screen is not resumed, items are shown at once with no animation, so the user
        // never returns to half-faded items.
        if (!isResumed || lifecycleState != Lifecycle.State.RESUMED) {
            animatable.snapTo(1f)
            entered.value = true
            return@LaunchedEffect
        }

        // If animate is false while the screen is resumed, progress stays where it is, and entered
        // stays false, until one of the keys changes.
        if (!animate) {
            return@LaunchedEffect
        }

        try {
            animatable.animateTo(1f, animationSpec = tween(durationMillis = 1_260, easing = LinearEasing))
        } finally {
            // NonCancellable lets the final snap and flag update finish even when the effect is
            // cancelled mid-animation, so items are never left partly shown.
            withContext(NonCancellable) {
                animatable.snapTo(1f)
                entered.value = true
            }
        }
    }

    return animatable.asState()
}

fun Modifier.consoleEntranceModifier(animatable: State<Float>, itemRank: () -> Int): Modifier {
    return graphicsLayer {
        // Each item fades and slides in after a delay staggered by its rank (capped at 7).
        val total = animatable.value.times(1_260f)
        // Rank 2 starts at 2*80+220 = 380 ms. The cap at rank 7 gives 780 ms, and 780+480 = 1,260
        // ms, so the last window ends exactly at full progress.
        val start = (itemRank().coerceIn(0, 7).times(80f)).plus(220f)
        // Rank 2 at progress 0.5 gives total 630, so raw = (630-380)/480 ≈ 0.52.
        val raw = ((total.minus(start)).div(480f)).coerceIn(0f, 1f)
        val eased = FastOutSlowInEasing.transform(raw)
        compositingStrategy = CompositingStrategy.ModulateAlpha
        alpha = eased
        translationY = 12.dp.toPx().times(1f.minus(eased))
    }
}
