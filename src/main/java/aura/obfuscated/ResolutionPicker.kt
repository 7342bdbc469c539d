/*
 * Chooses an even-sided output resolution from a "WxH" spec or "native", fitted to the native
 * screen's aspect ratio. pickResolution parses the spec and bounds the target area by the native
 * area. It first tries an exact multiple of the reduced native ratio. It then falls back to
 * scaling both native sides by one factor, and finally to the parsed spec.
 */
package aura.obfuscated

import kotlin.math.sqrt

object ResolutionPicker {

    private val DEFAULT_RESOLUTION = Dimensions(1280, 720)

    // Keeps the native aspect ratio while limiting the area to that of the requested resolution.
    fun pickResolution(spec: String, nativeW: Int, nativeH: Int): Dimensions {
        // Anything that is not a valid "WxH", including "native", becomes 1280x720.
        val parsed = parseResolution(spec) ?: DEFAULT_RESOLUTION
        // Checked before "native", so an invalid native size yields the parsed spec (1280x720 for
        // "native").
        if (!isValidSize(nativeW, nativeH)) return parsed
        if (spec == "native") return Dimensions(roundToEven(nativeW), roundToEven(nativeH))

        // Never above the native area, so the result is never larger than the screen.
        val maxArea = minOf(parsed.area.toLong(), nativeW.toLong() * nativeH)
        val requestedArea = maxArea.toDouble()
        val g = gcd(nativeW, nativeH)
        val aw = nativeW / g
        val ah = nativeH / g
        // Example: "1280x720" with native 2400x1080 gives gcd 120 and ratio 20:9. sqrt(921600/180)
        // is 71.55, which truncates to 71 and is made even to 70, giving 1400x630.
        val scaleFactor = sqrt(requestedArea / (aw.toLong() * ah)).toInt()
        val parsedResolution = roundToEven(scaleFactor)
        val aspectRatio = Dimensions(aw * parsedResolution, ah * parsedResolution)

        // The candidate must stay within the target area but cover at least 95% of it. 1400x630 is
        // 882000, which is at least 875520.
        return if (isValidSize(aspectRatio.width, aspectRatio.height) &&
            aspectRatio.area <= maxArea && aspectRatio.area >= requestedArea * 0.95
        ) {
            aspectRatio
        } else {
            // Reached when the reduced ratio is too large: 2401x1080 has gcd 1, so the multiplier
            // is 0. Scaling both sides by about 0.596 then gives 1430x642, with the ratio kept
            // only approximately.
            val side = sqrt(requestedArea / (nativeW.toLong() * nativeH))
            val min = Dimensions(roundToEven((nativeW * side).toInt()), roundToEven((nativeH * side).toInt()))
            if (isValidSize(min.width, min.height)) min else parsed
        }
    }

    private fun parseResolution(spec: String): Dimensions? {
        val parts = spec.split('x')
        if (parts.size != 2) return null
        val width = parts[0].toIntOrNull() ?: return null
        val height = parts[1].toIntOrNull() ?: return null
        return if (isValidSize(width, height)) Dimensions(width, height) else null
    }

    private fun isValidSize(width: Int, height: Int): Boolean =
        width in 320..MAX_DIMENSION && height in 160..MAX_DIMENSION

    /**
     * Drops one unit from odd values (643 becomes 642); negative odd values move toward zero.
     */
    private fun roundToEven(value: Int): Int = value - value % 2

    /**
     * Euclid's algorithm; gcd(2400, 1080) is 120.
     */
    private fun gcd(a: Int, b: Int): Int {
        var firstValue = a
        var secondValue = b
        while (secondValue != 0) {
            val remainder = firstValue % secondValue
            firstValue = secondValue
            secondValue = remainder
        }
        return firstValue
    }

    private const val MAX_DIMENSION = 32766
}
