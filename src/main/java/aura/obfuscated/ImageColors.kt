package aura.obfuscated

import android.graphics.Bitmap
import android.graphics.Color
import coil3.BitmapImage
import coil3.Image
import kotlin.math.min

object ImageColors {

    const val DEFAULT_COLOR = 0xFF101318.toInt()

    /**
     * Share of the screen covered by an image of the given size when scaled to fit it,
     * reduced for images that need upscaling.
     * Returns null when the aspect ratio or the width is unsuitable.
     */
    fun calculateScaleFactor(size: WallpaperSize, width: Int, height: Int): Double? {
        if (width <= 0 || height <= 0) return null
        val w = width.toDouble()
        val h = height.toDouble()
        val aspect = w / h

        val factor = min(size.width / w, size.height / h) // scale that fits the image within the screen
        val scaledWidth = w * factor
        // Only landscape images with aspect 1.2 to 4.5 qualify, and the width must reach 960 px or
        // 90% of the fitted width, whichever is smaller.
        if (aspect < 1.2 || aspect > 4.5 || w < min(960.0, scaledWidth * 0.9)) return null

        val imageArea = scaledWidth * (h * factor)
        val screenArea = size.width.toDouble() * size.height
        // A factor of 2 means twofold upscaling, which halves the returned share.
        val fillAdjust = min(1.0, 1.0 / factor) // penalise images that must be upscaled
        return imageArea / screenArea * fillAdjust
    }

    /**
     * Alpha-weighted average of 16 samples along each edge of the bitmap, darkened.
     * Falls back to DEFAULT_COLOR when the pixels can't be read.
     */
    fun dominantColor(image: Image): Int {
        val bitmap = (image as? BitmapImage)?.bitmap ?: return DEFAULT_COLOR
        // getPixel can't read hardware or recycled bitmaps.
        if (bitmap.isRecycled || bitmap.config == Bitmap.Config.HARDWARE) return DEFAULT_COLOR

        var red = 0L
        var green = 0L
        var blue = 0L
        var weight = 0L

        fun weigh(x: Int, y: Int) {
            val pixel = bitmap.getPixel(x, y)
            val alpha = Color.alpha(pixel).toLong()
            red += Color.red(pixel) * alpha
            green += Color.green(pixel) * alpha
            blue += Color.blue(pixel) * alpha
            weight += alpha
        }

        for (step in 0 until 16) {
            // Step 15 lands on the last pixel, so both corners are included and sampled twice.
            val x = step * (bitmap.width - 1) / 15
            val y = step * (bitmap.height - 1) / 15
            weigh(x, 0)
            weigh(x, bitmap.height - 1)
            weigh(0, y)
            weigh(bitmap.width - 1, y)
        }
        if (weight == 0L) return DEFAULT_COLOR

        // The maximum is 255 * 0.14 + 8 = 43, so every channel stays in range.
        fun channel(sum: Long): Int {
            // darkened average with a small floor
            return (sum.toDouble() / weight * 0.14).toInt() + 8
        }

        return Color.rgb(channel(red), channel(green), channel(blue))
    }
}
