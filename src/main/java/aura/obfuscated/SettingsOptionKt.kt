/*
 * Renders one settings row that can take focus and can act as a clickable button or radio option,
 * with an animated heading. SettingsOption owns the focus state and a pressed-feedback counter and
 * passes both down to SettingsOptionHeading, which draws the row. Focus fills the row with the
 * primary color, slides in the icon and reveals the description, while each change of the counter
 * replays a short springy nudge of the text. When focus arrives while the page is active, the row
 * asks to be brought into view after a short delay.
 */
package aura.obfuscated

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Opção de configurações focável, com ícone, título e descrição animados.
 */
@Composable
fun SettingsOption(
    title: String,
    description: String,
    clickLabel: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean? = null,
    onClick: (() -> Unit)? = null,
    bringIntoViewRequester: BringIntoViewRequester? = null,
) {
    // Local focus flag that drives the heading's colors and animations; it is also the fallback
    // for the selected semantics when no selected value is given.
    var focused by remember { mutableStateOf(false) }
    val active = ConsolePageTransition.LocalActive.current
    // Each increment restarts the heading's nudge animation; only the change matters, not the
    // number itself.
    var pressedFeedbackKey by remember { mutableIntStateOf(0) }
    // Used only when the caller passes no requester; otherwise the caller's requester is the one
    // requested, and the caller must attach it.
    val rowBringIntoViewRequester = remember { BringIntoViewRequester() }
    val interactionSource = rememberFeedbackInteractions(active && enabled)

    // Keyed on both flags, so losing focus or the page becoming inactive during the delay cancels
    // the pending request.
    LaunchedEffect(focused, active) {
        if (focused && active) {
            // The 230 ms wait outlasts the heading's 210 ms expand animations, so the request is
            // made once the icon and description have finished growing.
            delay(230)
            (bringIntoViewRequester ?: rowBringIntoViewRequester).bringIntoView()
        }
    }

    // Focus is stored only while the page is active, except that losing focus is always stored. A
    // row therefore can't become focused on an inactive page, yet never stays stuck focused. The
    // controllerTopEdge callback bumps the feedback counter.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (bringIntoViewRequester == null) {
                    // The internal requester is attached only here, matching the one the effect
                    // above falls back to.
                    Modifier.bringIntoViewRequester(rowBringIntoViewRequester)
                } else {
                    Modifier
                },
            )
            .controllerTopEdge { pressedFeedbackKey++ }
            .onFocusChanged { if (active || !it.isFocused) focused = it.isFocused }
            .semantics(mergeDescendants = true) {
                // With no explicit selected value, accessibility reports the row as selected while
                // it is focused.
                this.selected = selected ?: focused
                // Because the description is exposed here, the heading clears the description
                // text's own semantics.
                stateDescription = description
            }
            .then(
                if (onClick == null) {
                    // Without a click handler the row is only focusable: it still takes focus and
                    // reveals its description, but activation does nothing.
                    Modifier.focusable(
                        enabled = active && enabled,
                        interactionSource = interactionSource,
                    )
                } else {
                    // Indication is off because the heading draws its own focus feedback. A
                    // non-null selected makes the row announce as a radio button rather than a
                    // plain button.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = active && enabled,
                        onClickLabel = clickLabel,
                        role = if (selected == null) Role.Button else Role.RadioButton,
                        onClick = feedbackAction(onClick),
                    )
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        SettingsOptionHeading(
            title = title,
            description = description,
            icon = icon,
            focused = focused,
            enabled = enabled,
            pressedFeedbackKey = pressedFeedbackKey,
        )
    }
}

/**
 * Takes no input handlers; focus, enabled state and the feedback counter all come from the caller.
 */
@Composable
fun SettingsOptionHeading(
    title: String,
    description: String,
    icon: ImageVector,
    focused: Boolean,
    enabled: Boolean = true,
    pressedFeedbackKey: Int = 0,
) {
    // Offset in dp that rests at zero; the effect below only disturbs it briefly.
    val pressShift = remember { Animatable(0f) }
    // Disabled rows keep their color but drop to 45% alpha.
    val contentColor = if (focused) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        unfocusedContentColor()
    }.copy(alpha = if (enabled) 1f else 0.45f)
    // Runs again on every focus change and every counter bump, first snapping any motion still in
    // flight back to rest.
    LaunchedEffect(focused, pressedFeedbackKey) {
        pressShift.snapTo(0f)
        if (focused) {
            // Animating from 0 to 0 with an initial velocity of 160 makes the underdamped spring
            // (damping 0.42) swing past zero and oscillate back, giving a brief bounce. It stops
            // once the movement falls under 0.03. Unfocused rows skip this and stay at 0.
            pressShift.animateTo(
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = 0.42f,
                    stiffness = 380f,
                    visibilityThreshold = 0.03f,
                ),
                initialVelocity = 160f,
            )
        }
    }

    // The outer box paints the full width, including the area under horizontal system insets,
    // while the inner box keeps the content out of those insets.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) MaterialTheme.colorScheme.primary else Color.Transparent),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .heightIn(min = 68.dp)
                .padding(horizontal = 32.dp, vertical = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon takes 36 dp only while focused, so the title shifts right as the icon
            // expands in from the start edge.
            AnimatedVisibility(
                visible = focused,
                enter = fadeIn(animationSpec = tween(160)) +
                    expandHorizontally(
                        expandFrom = Alignment.Start,
                        animationSpec = tween(210, easing = FastOutSlowInEasing),
                    ),
                exit = fadeOut(animationSpec = tween(90)) +
                    shrinkHorizontally(
                        shrinkTowards = Alignment.Start,
                        animationSpec = tween(180, easing = FastOutSlowInEasing),
                    ),
            ) {
                // Converts the title's 24 sp line height to dp. The icon box is then exactly one
                // title line tall, so with the row's top alignment the icon stays centred on the
                // first line even when the title wraps.
                val lineHeightDp = with(LocalDensity.current) { 24.sp.toDp() }
                Box(
                    modifier = Modifier.width(36.dp).height(lineHeightDp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = contentColor,
                    )
                }
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .graphicsLayer {
                        // Example: at a shift of 8, the text moves 8 dp right and is scaled to 1 +
                        // 8 × 0.0025 = 1.02.
                        translationX = pressShift.value.dp.toPx()
                        val scale = 1f + (pressShift.value * 0.0025f)
                        scaleX = scale
                        scaleY = scale
                        // Scaling pivots on the left edge at mid-height, so growth extends to the
                        // right instead of pushing the text past its start edge.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = contentColor,
                    fontSize = 18.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Medium,
                )
                // A blank description never expands, so no empty 6 dp gap appears under the title.
                AnimatedVisibility(
                    visible = focused && description.isNotBlank(),
                    enter = fadeIn(animationSpec = tween(180)) +
                        expandVertically(
                            expandFrom = Alignment.Top,
                            animationSpec = tween(210, easing = FastOutSlowInEasing),
                        ),
                    exit = fadeOut(animationSpec = tween(90)) +
                        shrinkVertically(
                            shrinkTowards = Alignment.Top,
                            animationSpec = tween(180, easing = FastOutSlowInEasing),
                        ),
                ) {
                    // SettingsOption already exposes this text as its state description, so
                    // clearing it here stops it from being read twice.
                    Text(
                        text = description,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clearAndSetSemantics { },
                        color = contentColor.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
        }
    }
}
