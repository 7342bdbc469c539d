/*
 * Reports a picture only once the predicate has matched every frame for at least 200 ms since the
 * first match. Any non-matching frame clears the start time.
 */
package aura.obfuscated

class PictureDebouncer(private val predicate: (IntArray) -> Boolean = PictureChecker::hasPicture)
{
	private var lastMatchTime: Long? = null

	fun reset()
	{
		lastMatchTime = null
	}

	// True once the predicate has held continuously for at least `stable` ms
	fun acceptFrame(pixels: IntArray, time: Long): Boolean
	{
		if (!predicate(pixels))
		{
			reset()
			return false
		}
		val lastTime = lastMatchTime
		// An earlier timestamp restarts the run: with a start of 500, a frame at 300 stores 300
		// and returns false.
		if (lastTime == null || time < lastTime)
		{
			lastMatchTime = time
			return false
		}
		return time - lastTime >= stable
	}

	companion object PictureChecker
	{
		private const val stable = 200L

		fun hasPicture(pixels: IntArray): Boolean
		{
			var bright = 0
			var minLuma = 255
			var maxLuma = 0
			pixels.forEach { pixel ->
				// Brightest colour channel scaled by alpha
				val luma = maxOf(pixel shr 16 and 255, pixel shr 8 and 255, pixel and 255) * (pixel ushr 24) / 255
				minLuma = minOf(minLuma, luma)
				maxLuma = maxOf(maxLuma, luma)
				if (luma > 16)
					bright++
			}
			// An empty or uniform frame fails, however bright it is. A pass needs four pixels
			// above 16 and a luma spread of 12.
			return bright >= 4 && maxLuma - minLuma >= 12
		}
	}
}
