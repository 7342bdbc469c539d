/*
 * Computes a downscaled size whose longer side is at most 4096 and whose area is at most
 * maxPixels, never scaling up.
 */
package aura.obfuscated

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

data class WallpaperSize(val width: Int, val height: Int) {
    companion object {
        private const val maxPixels = 4_608_000L

        fun fitWithin(sourceWidth: Int, sourceHeight: Int): WallpaperSize? {
            // Non-positive dimensions, or ones equal to Int.MAX_VALUE, give null.
            if (sourceWidth <= 0 || sourceHeight <= 0 ||
                sourceWidth == Int.MAX_VALUE || sourceHeight == Int.MAX_VALUE
            ) return null
            // For 8000x6000 the side limit gives 0.512 and the area limit gives
            // sqrt(4608000/48000000) ≈ 0.3098, so the result is 2478x1859.
            val scale = min(
                1.0,
                min(
                    4096.0 / max(sourceWidth, sourceHeight),
                    sqrt(maxPixels.toDouble() / sourceWidth / sourceHeight),
                ),
            )
            return WallpaperSize(
                (sourceWidth * scale).toInt().coerceAtLeast(1),
                (sourceHeight * scale).toInt().coerceAtLeast(1)
            )
        }
    }
}
