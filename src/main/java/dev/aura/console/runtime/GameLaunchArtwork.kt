package dev.aura.console.runtime

import aura.obfuscated.GameWallpaperArtwork
import aura.obfuscated.KeyedSlot

/** Artwork for the game launch UI; the companion holds a shared cache slot. */
internal data class GameLaunchArtwork(
    val wallpaper: GameWallpaperArtwork?,
) {
    companion object {
        /**
         * A single slot shared by all callers; getCache always returns this same instance.
         */
        private val cache = KeyedSlot<GameLaunchArtwork>()
        fun getCache(): KeyedSlot<GameLaunchArtwork> = cache
    }
}
