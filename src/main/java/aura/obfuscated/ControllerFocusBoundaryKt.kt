@file:JvmName("ControllerFocusBoundaryKt")

package aura.obfuscated

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

/**
 * Controller focus boundary handling.
 *
 * Gamepad D-pad Up movement stays on the normal Compose focus system. When
 * there is no focusable target above, the key is consumed as a boundary
 * bounce and [onBounce] is called.
 */
@Composable
fun Modifier.controllerTopEdge(onBounce: () -> Unit): Modifier {
    val focusManager = LocalFocusManager.current
    val enabled = ConsolePageTransition.LocalActive.current

    return onKeyEvent { event ->
        if (!enabled || event.key != Key.DirectionUp || !GamepadKeyEvents.isGamepadEvent(event.nativeKeyEvent)) {
            return@onKeyEvent false
        }

        when (event.type) {
            KeyEventType.KeyDown -> {
                // A canceled key press is still consumed, but it neither moves focus nor counts as
                // a bounce.
                if (event.nativeKeyEvent.isCanceled) return@onKeyEvent true
                val moved = focusManager.moveFocus(FocusDirection.Up)
                // moveFocus returns false only when no focusable target lies above, which is the
                // boundary case.
                if (!moved) onBounce()
                true
            }
            // The release is also consumed, so other handlers never see an Up release without its
            // press.
            KeyEventType.KeyUp -> true
            else -> true
        }
    }
}

/**
 * Self-contained variant: owns its own trigger, animation state and visual
 * effect, so each consumer gets the bounce in one chainable call.
 *
 * Apply it to the "edge" composable, the one whose topmost-ness determines
 * when D-pad Up triggers the bounce. The graphicsLayer translation and scale
 * are applied here, so the caller doesn't need to bind a visual modifier.
 */
@Composable
fun Modifier.controllerTopEdgeBounce(): Modifier {
    // A counter rather than a flag, so every bounce changes the effect key and restarts the
    // animation, even mid-flight.
    var bounceCount by remember { mutableIntStateOf(0) }
    var isFocused by remember { mutableStateOf(false) }
    val active = ConsolePageTransition.LocalActive.current
    val bounceOffset = remember { Animatable(0f) }

    LaunchedEffect(bounceCount, isFocused, active) {
        // Losing focus or activity restarts the effect too, and this snap then resets the offset
        // to rest.
        bounceOffset.snapTo(0f)
        if (bounceCount > 0 && isFocused && active) {
            bounceOffset.animateTo(
                targetValue = 0f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 380f, visibilityThreshold = 0.03f),
                initialVelocity = -100f,
            )
        }
    }

    return this
        .controllerTopEdge(onBounce = { bounceCount++ })
        .onFocusChanged { isFocused = it.isFocused }
        .graphicsLayer {
            translationY = bounceOffset.value.dp.toPx()
            // Upward offsets are negative, so the element grows slightly; at -5 the scale is 1 +
            // 0.01 = 1.01.
            scaleX = 1f - (0.002f * bounceOffset.value)
            scaleY = scaleX
        }
}
