/*
 * Keys a wallpaper by app id and size; cacheKey joins a command line with both dimensions.
 */
package aura.obfuscated

data class WallpaperKey(
    val steamAppId: Int,
    val size: WallpaperSize,
) {
    fun toCommandLine(): String = GameItem(steamAppId, "").heroImageUrl

    fun cacheKey(commandLine: String): String =
        "aura-wallpaper-v3:$commandLine:${size.width}x${size.height}:fit"
}
