/*
 * Paints a decorative, full-screen background that accessibility services skip, with an optional
 * logo. AuraWallpaper reads four colours and decides from the surface colour's luminance whether
 * the surface is light. It passes these into WallpaperContent, which runs inside
 * BoxWithConstraints so its maxWidth and maxHeight can size and place the logo. A Canvas draws two
 * radial gradients and a fixed scatter of faint dots, and AsyncImage loads the launcher icon on
 * top when showLogo is true.
 */
package aura.obfuscated

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import dev.aura.console.R
import kotlin.comparisons.minOf

@Composable
fun AuraWallpaper(showLogo: Boolean) {
    val backgroundDark = glowColor()
    val surfaceHighlight = highlightColor()
    val accentGlow = particleColor()
    // A luminance above 0.5 counts as light, and this flag only chooses the logo alpha: 0.78 on a
    // light surface, 0.46 otherwise.
    val isLightSurface = surfaceColor().luminance() > 0.5f
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clearAndSetSemantics { }
    ) {
        WallpaperContent(backgroundDark, surfaceHighlight, accentGlow, showLogo, isLightSurface)
    }
}

/**
 * The first gradient fades from 76% across and 10% down, and the second fades a 10%-alpha
 * highlight out from the bottom edge near the left. Each dot's position comes from its index
 * alone, so every frame draws the same pattern, and dot alpha cycles through 0.06, 0.085 and 0.11
 * by index % 3. For index 2, x = (1438 % 997) / 997 ≈ 0.44 of the width and y = (614 % 613) / 613
 * ≈ 0.002 of the height.
 */
private fun DrawScope.drawBackdrop(backgroundDark: Color, surfaceHighlight: Color, accentGlow: Color) {
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(backgroundDark, Color.Transparent),
            center = Offset(size.width * 0.76f, size.height * 0.10f),
            radius = size.width * 0.70f
        )
    )
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(surfaceHighlight.copy(alpha = 0.10f), Color.Transparent),
            center = Offset(size.width * 0.10f, size.height),
            radius = size.width * 0.60f
        )
    )
    // Deterministic scatter of faint dots across the canvas
    repeat(36) { index ->
        drawCircle(
            color = accentGlow.copy(alpha = 0.06f + (index % 3) * 0.025f),
            radius = 1.4f,
            center = Offset(
                x = ((index * 719 % 997) / 997f) * size.width,
                y = ((index * 307 % 613) / 613f) * size.height
            )
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.WallpaperContent(
    backgroundDark: Color,
    surfaceHighlight: Color,
    accentGlow: Color,
    showLogo: Boolean,
    isLightSurface: Boolean
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawBackdrop(backgroundDark, surfaceHighlight, accentGlow)
    }

    if (showLogo) {
        val context = LocalContext.current
        // The request is keyed on context, so it is rebuilt only when the context changes, and the
        // icon is decoded at 768×768.
        val request = remember(context) {
            ImageRequest.Builder(context)
                .data(R.mipmap.ic_aura_launcher)
                .size(768, 768)
                .build()
        }
        // The logo is the smaller of 78% of the height and 36% of the width. In an 800×400 dp box,
        // 312 dp and 288 dp give 288 dp, and it sits against the right edge, nudged down by 5.5%
        // of the height.
        val logoSize = minOf(maxHeight * 0.78f, maxWidth * 0.36f)
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = maxWidth * 0.055f)
                .offset(y = maxHeight * 0.055f)
                .size(logoSize),
            contentScale = ContentScale.Fit,
            alpha = if (isLightSurface) 0.78f else 0.46f
        )
    }
}
