/*
 * Draws a 48dp icon button that shows a highlight and a pulse while it is focused. Focus events
 * set isFocused and bump pulseTick. Those values key a LaunchedEffect that drives the pulsePx
 * spring, which shifts and scales the icon. LocalActive controls focusability, clicks and the
 * pulse together.
 */
package aura.obfuscated

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun SettingsIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val isTvInputEnabled = LocalActive.current
    var isFocused by remember { mutableStateOf(false) }
    // Bumped on every focus gain, so the effect below runs again even when active is already true.
    var pulseTick by remember { mutableIntStateOf(0) }
    // A disabled button that still holds focus shows neither the highlight nor the pulse.
    val active = isFocused && enabled
    val pulsePx = remember { Animatable(0f) }
    
    val contentColor = if (active) MaterialTheme.colorScheme.onPrimary else inactiveIconColor()

    // Restart the pulse on every focus tick: snap back, then kick it with an initial velocity
    LaunchedEffect(active, pulseTick, isTvInputEnabled) {
        // The reset comes first, so a pulse cut off partway starts again from rest.
        pulsePx.snapTo(0f)
        if (active && isTvInputEnabled) {
            // The target equals the start, so only the initial velocity moves the value: it
            // overshoots away from zero, then settles back at zero.
            pulsePx.animateTo(0f, spring(dampingRatio = 0.42f, stiffness = 380f, visibilityThreshold = 0.03f), initialVelocity = 160f)
        }
    }

    val interactionSource = rememberFeedbackInteractions(isTvInputEnabled && enabled)

    // Focus gain is recorded only while LocalActive is true, but focus loss is always recorded, so
    // the highlight cannot stay on after focus leaves.
    Box(
        modifier = modifier
            .size(48.dp)
            .focusHighlight { pulseTick++ }
            .focusProperties { canFocus = isTvInputEnabled && enabled }
            .onFocusChanged { if (isTvInputEnabled || !it.isFocused) isFocused = it.isFocused }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = isTvInputEnabled && enabled,
                role = Role.Button,
                onClick = feedbackAction(onClick)
            ),
        contentAlignment = Alignment.Center
    ) {
        // A 40dp circle inside the 48dp target, filled with the primary color only while active.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(if (active) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // pulsePx is read inside graphicsLayer, so animation frames update the layer without
            // recomposing. A value of 10 gives translationX of 10dp and a scale of 1 + 10 × 0.0025
            // = 1.025. Disabled icons are drawn at 45% alpha.
            Icon(icon, contentDescription, modifier = Modifier.size(24.dp).graphicsLayer { translationX = pulsePx.value.dp.toPx(); scaleX = 1f + pulsePx.value * 0.0025f; scaleY = scaleX }, tint = contentColor.copy(alpha = if (enabled) 1f else 0.45f))
        }
    }
}

/** Calls onFocused each time this element gains focus, e.g. to restart a highlight pulse. */
private fun Modifier.focusHighlight(onFocused: () -> Unit): Modifier =
    onFocusChanged { if (it.isFocused) onFocused() }
