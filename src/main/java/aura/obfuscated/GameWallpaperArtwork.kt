package aura.obfuscated

import coil3.Image

/**
 * The backdrop color's 0xFF alpha makes it opaque, and toInt is needed because the literal exceeds
 * Int.
 */
data class GameWallpaperArtwork(
    val key: WallpaperKey,
    val image: Image,
    val url: String,
    val selectionComplete: Boolean = false,
    val backdropColor: Int = 0xFF101318.toInt(),
)

/** The wallpaper cache hands out artwork as its pending result. */
typealias PendingResult = GameWallpaperArtwork
