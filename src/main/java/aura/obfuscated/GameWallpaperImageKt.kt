/*
 * Fills the available space with the artwork's solid backdrop color, then draws the artwork's
 * image on top, cropped to cover the whole area.
 */
@file:JvmName("GameWallpaperImageKt")

package aura.obfuscated

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.asPainter

@Composable
internal fun GameWallpaperImage(
    artwork: GameWallpaperArtwork,
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(artwork.backdropColor)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The painter is rebuilt only when the image or context changes, so recompositions reuse
        // it rather than converting the image again.
        val wallpaperPainter = remember(artwork.image, context) {
            artwork.image.asPainter(context = context, filterQuality = FilterQuality.High)
        }
        // Crop scaling fills both dimensions and trims any overflow, and the backdrop color shows
        // through transparent parts of the image.
        Image(
            painter = wallpaperPainter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
