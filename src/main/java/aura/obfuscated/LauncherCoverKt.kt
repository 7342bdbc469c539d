package aura.obfuscated

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

internal const val coverScale = 1.44f

internal const val coverAspectRatio = 160f / 96f

/** Looping phase that advances by 1 every 5.6 s while [active] is true and the
 *  lifecycle is resumed. */
@Composable
internal fun rememberLauncherFloatPhase(active: Boolean): State<Float> {
    // Keying the effect on the lifecycle state stops the loop when the
    // activity leaves RESUMED and starts it again on return.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Remembered so the phase survives effect restarts; the loop resumes from the value where it
    // was cancelled.
    val phase = remember {
        Animatable(0f)
    }
    LaunchedEffect(active, lifecycleState) {
        // With system animations turned off no loop starts and the phase stays where it is.
        if (active && lifecycleState == Lifecycle.State.RESUMED && ValueAnimator.areAnimatorsEnabled()) {
            // Continues from the current phase and repeats until the effect is cancelled.
            phase.animateTo(phase.value + 1f, infiniteRepeatable(tween(5_600, easing = LinearEasing)))
        }
    }
    return phase.asState()
}

/** Sizes the cover box: width interpolates from [restingWidth] to
 *  [selectedWidth] on the selection fraction, then moves toward
 *  [backdropWidth] by the backdrop fraction. */
internal fun Modifier.coverLayout(
    restingWidth: Dp,
    selectedWidth: Dp,
    backdropWidth: State<Dp>,
    selectionFraction: State<Float>,
    backdropFraction: State<Float>,
): Modifier = layout { measurable, constraints ->
    val backdrop = backdropFraction.value.coerceIn(0f, 1f)
    val selected = selectionFraction.value.coerceIn(0f, 1f)
    val targetWidth = restingWidth + (selectedWidth - restingWidth) * selected
    // For example, resting 100dp, selected 140dp and selection 0.5 give 120dp; backdrop 0.25
    // toward 200dp then gives 120×0.75 + 200×0.25 = 140dp.
    val rawWidth = targetWidth * (1f - backdrop) + backdropWidth.value * backdrop
    // Clamped to the incoming constraints, then the child is measured at exactly that width.
    val boxWidth = constraints.constrainWidth(rawWidth.roundToPx())
    val placeable = measurable.measure(
        constraints.copy(minWidth = boxWidth, maxWidth = boxWidth)
    )
    layout(placeable.width, placeable.height) { placeable.placeRelative(0, 0) }
}

/** Fixes the height from the available width and an aspect ratio (width to
 *  height) that grows from 2:3 as [aspectProgress] goes from 0 to 1. */
internal fun Modifier.fitHeightLayout(aspectProgress: State<Float>): Modifier = layout { measurable, constraints ->
    val aspectRatio = aspectProgress.value.coerceIn(0f, 1f) * 1.0783758f + 0.6666667f
    // At progress 0 a 300px width gives 450px; at progress 1 the ratio is about 1.745, giving
    // about 172px.
    val fittedHeight = constraints.constrainHeight((constraints.maxWidth / aspectRatio).roundToInt())
    val placeable = measurable.measure(
        constraints.copy(minHeight = fittedHeight, maxHeight = fittedHeight)
    )
    layout(placeable.width, placeable.height) { placeable.placeRelative(0, 0) }
}

/** Cached glow around the cover bounds. The path is rebuilt only on size
 *  change; the glow strength follows the selection fraction and fades out
 *  with the backdrop fraction. */
internal fun Modifier.drawCoverGlowCache(
    selectionFraction: State<Float>,
    backdropFraction: State<Float>,
    glowColor: Color,
): Modifier = drawWithCache {
    val glowRadius = 10.dp.toPx()
    val contour = Path().apply {
        addRect(Rect(0f, 0f, size.width, size.height))
    }
    onDrawBehind {
        // Zero when unselected or fully in backdrop, which skips all glow drawing.
        val strength = selectionFraction.value.coerceIn(0f, 1f) * (1f - backdropFraction.value.coerceIn(0f, 1f))
        if (strength > 0f) {
            // Clip out the cover bounds so the rings only show around the outside.
            clipPath(contour, ClipOp.Difference) {
                // Ten rounded rects, each larger and fainter than the last,
                // stack into a soft halo.
                for (ring in 10 downTo 1) {
                    // t runs from 1.0 down to 0.1, so the widest ring is drawn first at alpha
                    // 0.001 and the innermost at 0.0127, before scaling by strength.
                    val t = ring / 10f
                    val expand = glowRadius * t
                    val alpha = (1f - t) * 0.013f + 0.001f
                    drawRoundRect(
                        color = glowColor.copy(alpha = alpha * strength),
                        topLeft = Offset(-expand, -expand),
                        size = Size(size.width + expand * 2f, size.height + expand * 2f),
                        cornerRadius = CornerRadius(expand, expand),
                    )
                }
            }
        }
    }
}

/** Float lift transform plus the breathing shadow. */
internal fun Modifier.coverGraphicsLayer(
    selectionFraction: State<Float>,
    backdropFraction: State<Float>,
    floatPhase: State<Float>,
    coverShadowEnabled: Boolean = true,
): Modifier = graphicsLayer {
    val strength = selectionFraction.value.coerceIn(0f, 1f) * (1f - backdropFraction.value.coerceIn(0f, 1f))
    // One sine period per unit of phase drives lift, tilt and shadow together.
    val deepen = if (strength > 0f) sin(floatPhase.value * (2f * PI.toFloat())) else 0f
    // At full strength the lift swings between 6dp and 10dp.
    translationY = -(8.dp.toPx() + 2.dp.toPx() * deepen) * strength
    // Tilt swings between 2.9 and 4.1 degrees at full strength.
    rotationX = (3.5f + 0.6f * deepen) * strength
    rotationY = 1.2f * deepen * strength
    // Tied to width so the tilt's perspective stays the same at any cover size.
    cameraDistance = size.width * 10f
    // Swings between 14dp and 18dp at full strength; zero when the shadow is disabled.
    shadowElevation = if (coverShadowEnabled) (16.dp.toPx() + 2.dp.toPx() * deepen) * strength else 0f
    ambientShadowColor = Color.Black.copy(alpha = 0.55f)
    spotShadowColor = Color.Black.copy(alpha = 0.70f)
    shape = RectangleShape
    // Not clipping lets the shadow spread beyond the cover bounds.
    clip = false
}
