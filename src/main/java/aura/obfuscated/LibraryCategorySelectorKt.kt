/*
 * Renders a two-tab pill selector that switches between showing every library item and only the
 * local-installed or downloaded ones, and reports the chosen Boolean through a callback. One tab
 * is built for each (Boolean, label) pair. Each tab keeps its own focus flag, an integer counter
 * and an animated horizontal offset. A LaunchedEffect keyed on selection, focus and the counter
 * restarts a spring on that offset, and the graphics-layer helper turns the offset into a small
 * shift and scale of the label. Clicks and the controllerTopEdge callback both bump the counter,
 * so the nudge replays even when selection and focus stay the same.
 */
package aura.obfuscated

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.aura.console.R
import kotlin.comparisons.maxOf

@Composable
fun LibraryCategorySelector(
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    localInstalled: Boolean = false,
) {
    val strings = rememberAppStrings()
    val density = LocalDensity.current
    val isAppInForeground = LocalActive.current
    // Converts the 16.sp text line height to dp so it can be mixed with dp sizes. At font scale 1
    // this is 16dp, which gives innerHeight max(36, 30) = 36dp and rowHeight 48dp.
    val lineHeight = with(density) { 16.sp.toDp() }
    val innerHeight = maxOf(36.dp, lineHeight + 14.dp)
    // The row never drops below 48dp, but it grows with large fonts. For example, a 48dp line
    // height gives innerHeight 62dp and rowHeight 62dp.
    val rowHeight = maxOf(48.dp, innerHeight)
    val localOrDownloaded = if (localInstalled) {
        strings.getString(R.string.aura_local_installed)
    } else {
        strings.getString(R.string.aura_downloaded)
    }
    // The Boolean does two jobs: it is compared with `selected` to find the active tab, and it is
    // the value sent to onSelectedChange. false means all items and true means the filtered set.
    val categories = listOf(
        false to strings.getString(R.string.aura_all),
        true to localOrDownloaded,
    )
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        categories.forEach { (value, label) ->
            val focused = remember { mutableStateOf(false) }
            val scrollTrigger = remember { mutableIntStateOf(0) }
            val active = value == selected
            val indicatorX = remember { Animatable(0f) }
            // Reset the label, then give it a springy nudge while it is selected or focused.
            LaunchedEffect(active, isFlagSet(focused), readCount(scrollTrigger)) {
                // Snapping first makes every restart begin from zero, whatever value a cancelled
                // earlier run left behind.
                indicatorX.snapTo(0f)
                if (active || isFlagSet(focused)) {
                    // The target equals the start, so only the initial velocity moves the label.
                    // The low damping ratio lets it overshoot and swing a few times before it
                    // settles back at zero.
                    indicatorX.animateTo(
                        0f,
                        spring(stiffness = 380f, dampingRatio = 0.42f, visibilityThreshold = 0.03f),
                        initialVelocity = 140f,
                    )
                }
            }
            val rowModifier = Modifier
                .height(rowHeight)
                .controllerTopEdge { incrementCount(scrollTrigger) }
                .then(
                    Modifier
                        .onFocusChanged { updateFocusState(focused, it) }
                        .semantics {
                            setSelectedSemantics(
                                selected = active,
                                receiver = this,
                            )
                        },
                )
            // While the app is not in the foreground the tab is disabled, so clicks are ignored.
            // No indication is drawn, so any press feedback comes from the supplied interaction
            // source.
            Box(
                modifier = rowModifier.clickable(
                    interactionSource = rememberFeedbackInteractions(isAppInForeground),
                    indication = null,
                    enabled = isAppInForeground,
                    onClick = feedbackAction {
                        // Clicking the tab that is already selected leaves `active` unchanged, but
                        // the counter still changes and that alone restarts the effect.
                        onTabClick(
                            onSelectedChange = onSelectedChange,
                            key = value,
                            clickCount = scrollTrigger,
                        )
                    },
                    role = Role.Tab,
                ),
                contentAlignment = Alignment.Center,
            ) {
                val activeFill = if (active) MaterialTheme.colorScheme.primary else Color.Transparent
                // The text colour follows a fixed priority: active first, then focused, then the
                // unfocused colour.
                val fg = if (active) {
                    MaterialTheme.colorScheme.onPrimary
                } else if (isFlagSet(focused)) {
                    focusedOnPrimary()
                } else {
                    unfocusedOnPrimary()
                }
                // Only inactive tabs use the floating header style; the active tab falls back to
                // the default style.
                val headerStyle = if (active) TextStyle.Default else floatingHeaderTextStyle()
                Box(
                    modifier = Modifier
                        .height(innerHeight)
                        .background(color = activeFill, shape = CircleShape)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.graphicsLayer {
                            applyIndicatorGraphics(
                                translateX = indicatorX,
                                scope = this,
                            )
                        },
                        color = fg,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        style = headerStyle,
                        lineHeight = 16.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun updateFocusState(state: MutableState<Boolean>, focusState: FocusState) {
    state.value = focusState.isFocused
}

private fun setSelectedSemantics(selected: Boolean, receiver: SemanticsPropertyReceiver) {
    receiver.selected = selected
}

/**
 * This increments the counter that serves as a LaunchedEffect key. Only the change in value
 * matters, not the count itself.
 */
private fun incrementCount(state: MutableIntState) {
    writeCount(state, readCount(state) + 1)
}

private fun readCount(state: MutableIntState): Int = state.intValue

private fun writeCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The counter is incremented before the callback runs, so the animation restart is queued even if
 * the callback changes the selection.
 */
private fun onTabClick(
    onSelectedChange: (Boolean) -> Unit,
    key: Boolean,
    clickCount: MutableIntState,
) {
    writeCount(clickCount, readCount(clickCount) + 1)
    onSelectedChange(key)
}

private fun applyIndicatorGraphics(
    translateX: Animatable<Float, AnimationVector1D>,
    scope: GraphicsLayerScope,
) {
    scope.apply {
        // The offset is read inside the graphicsLayer block, so each animation frame updates only
        // the layer and does not recompose the Text. The value is treated as dp and converted to
        // pixels.
        translationX = translateX.value.dp.toPx()
        // Scale grows by 0.25% for each unit of offset. An offset of 10 gives a 10dp shift and
        // scale 1.025, while a negative overshoot shrinks the label slightly.
        scaleX = 1f + translateX.value * 0.0025f
        // scaleY copies scaleX so the label always scales uniformly.
        scaleY = scaleX
    }
}
