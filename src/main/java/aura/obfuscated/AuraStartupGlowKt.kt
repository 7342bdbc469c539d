/*
 * Draws an animated startup backdrop and logo from one shared phase value, which climbs by one
 * every 12 seconds while enabled and the lifecycle is resumed. AuraStartupGlow passes the phase to
 * drawGlowLayers, which paints a drifting glow, an opposite fainter glow and a wavy stroked border
 * along each of the four canvas edges. AuraStartupMark puts a pulsing halo behind the launcher
 * icon and scales the icon with the same pulse. Every effect reads the phase through sine of phase
 * times TAU, so the motion loops seamlessly at each whole number.
 */
package aura.obfuscated

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.ContentScale as Scale
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import dev.aura.console.R
import kotlin.math.PI
import kotlin.math.sin

/**
 * One full turn in radians, so a phase step of 1.0 becomes one complete sine cycle.
 */
const val TAU = (2.0f * PI).toFloat()

val glowColorPrimary = Color(0xFF51CB91)
val glowColorSecondary = Color(0xFFD9F991)

/**
 * Each run animates linearly from the current value to one more over 12 seconds and repeats that
 * span forever, and the sines wrap without a visible jump. Keying the effect on enabled and on the
 * lifecycle state cancels the running animation when either changes. A later start resumes from
 * the value left behind.
 */
@Composable
fun rememberAuraStartupPhase(enabled: Boolean): State<Float> {
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val phase = remember { Animatable(0f) }

    LaunchedEffect(enabled, unwrapLifecycleState(lifecycleState)) {
        // In any state other than resumed the effect ends at once and the phase holds still.
        if (enabled && unwrapLifecycleState(lifecycleState) == Lifecycle.State.RESUMED) {
            phase.animateTo(
                phase.value + 1.0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(12000, easing = LinearEasing)
                )
            )
        }
    }
    return phase.asState()
}

/**
 * The dark or light palette comes from the luminance of startupBackgroundColor(), while
 * backgroundColor is used only as the base fill.
 */
@Composable
fun AuraStartupGlow(
    phase: State<Float>,
    modifier: Modifier = Modifier,
    backgroundColor: Color = startupBackgroundColor()
) {
    val edgePath = remember { Path() }
    val isDark = startupBackgroundColor().luminance() <= 0.5f
    val accent = if (isDark) Color(0xFF6F9135) else seedColorFrom()
    val primaryGlow = if (isDark) Color(0xFF317452) else glowColorPrimary
    val secondaryGlow = if (isDark) Color(0xFF839951) else glowColorSecondary

    Canvas(modifier = modifier.fillMaxSize()) {
        drawGlowLayers(
            backgroundColor,
            phase,
            primaryGlow,
            secondaryGlow,
            accent,
            edgePath,
            this
        )
    }
}

@Composable
fun AuraStartupMark(phase: State<Float>) {
    val context = LocalContext.current
    val request = remember(context) {
        ImageRequest.Builder(context)
            .data(R.mipmap.ic_aura_launcher)
            .size(320, 320)
            .build()
    }

    Box(modifier = Modifier.size(152.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawGlowHalo(phase, this)
        }
        AsyncImage(
            model = request,
            contentDescription = null,
            contentScale = Scale.Fit,
            modifier = Modifier
                .size(112.dp)
                .graphicsLayer {
                    scaleGlowPulse(phase, this)
                }
        )
    }
}

// Point at [fraction] along [edge] (0 top, 1 right, 2 bottom, 3 left), moved [inset] inwards.
fun cornerOffset(scope: DrawScope, edge: Int, fraction: Float, inset: Float): Offset {
    val width = scope.size.width
    val height = scope.size.height
    return when (edge) {
        0 -> Offset(width * fraction, inset)
        1 -> Offset(width - inset, height * fraction)
        2 -> Offset(width * fraction, height - inset)
        else -> Offset(inset, height * fraction)
    }
}

// Unit radial gradient circle, moved to [center] and stretched into an ellipse.
fun drawGlowCircle(
    scope: DrawScope,
    center: Offset,
    scaleX: Float,
    scaleY: Float,
    color: Color,
    alpha: Float
) {
    // The unit circle at the origin becomes an ellipse with half-axes scaleX by scaleY centred on
    // center.
    scope.withTransform({
        translate(center.x, center.y)
        scale(scaleX, scaleY, Offset.Zero)
    }) {
        // Alpha falls from full at the centre to 62, then 18 percent and then transparent at the
        // unit radius, which gives the stretched ellipse a soft rim.
        drawCircle(
            brush = Brush.radialGradient(
                0f to color.copy(alpha = alpha),
                0.24f to color.copy(alpha = alpha * 0.62f),
                0.58f to color.copy(alpha = alpha * 0.18f),
                1f to Color.Transparent,
                center = Offset.Zero,
                radius = 1f
            ),
            radius = 1f,
            center = Offset.Zero
        )
    }
}

/**
 * Each edge gets its own colour: colorA on the right, colorB on the bottom, and colorC on the top
 * and left.
 */
fun drawGlowLayers(
    background: Color,
    phase: State<Float>,
    colorA: Color,
    colorB: Color,
    colorC: Color,
    path: Path,
    scope: DrawScope
) {
    // A fully transparent background skips the fill, so whatever lies under the canvas shows
    // through.
    if (background.alpha > 0f) {
        scope.drawRect(background)
    }

    if (scope.size.minDimension <= 0f) {
        return
    }

    val angle = phase.value * TAU
    // Glow thickness is about a third of the shorter side, for example 340 px on a 1000 by 2000
    // canvas.
    val glowSize = scope.size.minDimension * 0.34f

    for (edge in 0 until 4) {
        val horizontal = edge % 2 == 0
        val edgeLength = if (horizontal) scope.size.width else scope.size.height
        // A shift of 1.4 radians per edge keeps the four edges from pulsing together.
        val edgeOffset = edge * 1.4f

        val edgeColor  = when(edge) {
            1 -> colorA
            2 -> colorB
            else -> colorC
        }

        // The pulse runs from 0 to 1 twice per phase unit. At phase 0.25 on edge 0, sin(π) gives
        // 0.5, so the glow alpha below is 0.24 + 0.09 = 0.33.
        val pulsate = sin(angle * 2.0f + edgeOffset) * 0.5f + 0.5f
        // The glow drifts between 26 and 74 percent along its edge, and at phase 0.25 on edge 0 it
        // sits at 0.74.
        val glowFraction = sin(angle + edgeOffset) * 0.24f + 0.5f
        // A negative inset puts the centres outside the canvas, so only the inner half of each
        // ellipse shows. In the 1000 by 2000 example the top glow centre sits at y = -34.
        val inset = -glowSize

        val glowPos = cornerOffset(scope, edge, glowFraction, inset * 0.1f)
        val horizontalExtent = if (horizontal) edgeLength * 0.72f else glowSize
        val verticalExtent = if (horizontal) glowSize else edgeLength * 0.72f
        drawGlowCircle(
            scope,
            glowPos,
            horizontalExtent,
            verticalExtent,
            edgeColor,
            0.24f + pulsate * 0.18f
        )

        // The shadow mirrors the glow's position (0.26 when the glow is at 0.74) and brightens as
        // the pulse falls, so the two alternate.
        val shadowPos = cornerOffset(scope, edge, 1.0f - glowFraction, inset * 0.04f)
        val shadowHorizontal = if (horizontal) edgeLength * 0.46f else glowSize * 0.63f
        val shadowVertical = if (horizontal) glowSize * 0.63f else edgeLength * 0.46f
        val shadowColor = if (horizontal) colorA else colorC
        drawGlowCircle(
            scope,
            shadowPos,
            shadowHorizontal,
            shadowVertical,
            shadowColor,
            0.12f + (1.0f - pulsate) * 0.09f
        )

        path.reset()
        for (steps in 0..32) {
            val coord = steps / 32.0f
            // This envelope is zero at both ends, so each border line starts and ends 5dp in from
            // the corners and can bulge up to 5 + 7 + 4 + 2 = 18dp inward near the middle.
            val normal = sin(coord * PI.toFloat())
            val coordNorm = coord * TAU
            val bleedMajor = with(scope) {
                5.dp.toPx() + normal *
                    (7.dp.toPx() +
                            sin(coordNorm * 1.5f + angle + edgeOffset) * 4.dp.toPx() +
                            sin(coordNorm * 2.0f - angle * 2.0f) * 2.dp.toPx())
            }
            val finalPos = cornerOffset(scope, edge, coord, bleedMajor)
            if (steps == 0) {
                path.moveTo(finalPos.x, finalPos.y)
            } else {
                path.lineTo(finalPos.x, finalPos.y)
            }
        }

        // The gradient runs along the edge, is transparent at both corners and is brightest near
        // the middle, where its alpha also pulses.
        val gradientBorder = Brush.linearGradient(
            0f to Color.Transparent,
            0.18f to edgeColor.copy(alpha = 0.10f),
            0.48f to edgeColor.copy(alpha = 0.42f + pulsate * 0.22f),
            0.78f to edgeColor.copy(alpha = 0.13f),
            1f to Color.Transparent,
            start = cornerOffset(scope, edge, 0.0f, 0.0f),
            end = cornerOffset(scope, edge, 1.0f, 0.0f)
        )

        // Four passes, from 18dp wide at 3.5 percent alpha down to 1.4dp at 28 percent, stack into
        // a bright core with a soft falloff.
        scope.drawPath(
            path = path,
            brush = gradientBorder,
            alpha = 0.035f,
            style = Stroke(
                width = with(scope) { 18.dp.toPx() },
                cap = StrokeCap.Round
            )
        )
        scope.drawPath(
            path = path,
            brush = gradientBorder,
            alpha = 0.06f,
            style = Stroke(
                width = with(scope) { 8.dp.toPx() },
                cap = StrokeCap.Round
            )
        )
        scope.drawPath(
            path = path,
            brush = gradientBorder,
            alpha = 0.12f,
            style = Stroke(
                width = with(scope) { 3.5f.dp.toPx() },
                cap = StrokeCap.Round
            )
        )
        scope.drawPath(
            path = path,
            brush = gradientBorder,
            alpha = 0.28f,
            style = Stroke(
                width = with(scope) { 1.4f.dp.toPx() },
                cap = StrokeCap.Round
            )
        )
    }
}

/**
 * Fills the inscribed circle with a fade from seedColorFrom() at 7.5 to 11 percent alpha out to
 * transparent, pulsing twice per phase unit.
 */
fun drawGlowHalo(phase: State<Float>, scope: DrawScope) {
    val pulsate = sin(phase.value * TAU * 2.0f) * 0.5f + 0.5f
    scope.drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                seedColorFrom().copy(alpha = 0.075f + 0.035f * pulsate),
                Color.Transparent,
            )
        )
    )
}

/**
 * Scales the icon between 0.985 and 1.015 in step with the halo, and scaleY copies scaleX so the
 * icon never distorts.
 */
fun scaleGlowPulse(phase: State<Float>, layer: GraphicsLayerScope) {
    val pulsate = sin(phase.value * TAU * 2.0f) * 0.5f + 0.5f
    layer.scaleX = 0.985f + 0.03f * pulsate
    layer.scaleY = layer.scaleX
}

private fun unwrapLifecycleState(lifecycle: State<Lifecycle.State>): Lifecycle.State = lifecycle.value
