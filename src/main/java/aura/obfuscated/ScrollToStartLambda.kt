/*
 * Animates the scroll position back to 0 over a 360 ms tween.
 */
package aura.obfuscated

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState

suspend fun ScrollState.runSuspend() {
    animateScrollTo(0, tween(360))
}
