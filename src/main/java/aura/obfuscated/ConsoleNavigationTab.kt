/*
 * Draws one navigation tab: a single-line label in a rounded pill that fills with the primary
 * color when selected. Becoming selected starts a spring that wobbles the label sideways and in
 * size before it settles, and the heights grow with the font scale.
 */
package aura.obfuscated

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConsoleNavigationTab(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val pillScale = remember { Animatable(0f) }
    // Keyed on selected, so each change cancels a running wobble; snapping to 0 first puts a
    // deselected tab at rest and starts every new spring from rest.
    LaunchedEffect(selected) {
        pillScale.snapTo(0f)
        if (selected) {
            // Kick the value with an initial velocity so the label wobbles back to rest.
            pillScale.animateTo(
                0f,
                spring(dampingRatio = 0.42f, stiffness = 380f, visibilityThreshold = 0.03f),
                initialVelocity = 160f,
            )
        }
    }
    val density = LocalDensity.current
    val textHeight = with(density) { 20.sp.toDp() }
    // At font scale 1, 20sp is 20dp, so 32dp loses to the 40dp floor; at scale 2 it is 40dp,
    // giving 52dp.
    val pillHeight = maxOf(40.dp, textHeight + 12.dp)
    // The touch area stays at least 48dp high and is never shorter than the pill.
    val tabHeight = maxOf(48.dp, pillHeight)
    // The outer box takes clicks and reports the tab role and selected state to accessibility; it
    // is skipped by focus traversal, and clickable draws no indication of its own since indication
    // is null.
    Box(
        modifier = Modifier
            .height(tabHeight)
            .defaultMinSize(minWidth = 64.dp)
            .focusProperties { canFocus = false }
            .semantics(mergeDescendants = false) { this.selected = selected }
            .clickable(
                interactionSource = rememberFeedbackInteractions(),
                indication = null,
                role = Role.Tab,
                onClick = feedbackAction(onClick),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .height(pillHeight)
                .defaultMinSize(minWidth = 64.dp)
                .background(
                    color = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                    shape = CircleShape,
                )
                .padding(horizontal = 14.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                modifier = Modifier.graphicsLayer {
                    // A value of 40 shifts the label 40dp right and scales it to 1.1; negative
                    // swings shift it left and shrink it.
                    translationX = pillScale.value.dp.toPx()
                    scaleX = pillScale.value * 0.0025f + 1f
                    scaleY = scaleX
                },
                color = if (selected) MaterialTheme.colorScheme.onPrimary else unselectedTextColor(),
                style = if (selected) TextStyle.Default else floatingHeaderTextStyle(),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
