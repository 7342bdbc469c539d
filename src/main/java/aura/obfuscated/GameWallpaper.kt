/*
 * Holds wallpaper artwork for a composable, seeded from a caller value and refined in a coroutine
 * that restarts whenever key, choices, current or cachePolicy changes. Each lookup hands the
 * previous result to resolveImage, and lookups stop once one reports selectionComplete.
 */
package aura.obfuscated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import coil3.request.CachePolicy

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

@Composable
fun rememberGameWallpaper(
    key: WallpaperKey?,
    choices: WallpaperChoiceCache,
    current: GameWallpaperArtwork? = null,
    cachePolicy: CachePolicy = CachePolicy.ENABLED
): GameWallpaperArtwork? {
    var state by remember {
        mutableStateOf(current?.takeIf { it.key.steamAppId == key?.steamAppId })
    }
    LaunchedEffect(key, choices, current, cachePolicy) {
        if (key == null) return@LaunchedEffect
        current?.takeIf { it.key == key }?.let { state = it }
        // The remember block has no keys, so state from an earlier key survives until replaced;
        // this check compares the full key.
        if (state?.key == key && state?.selectionComplete == true) return@LaunchedEffect
        // Up to two lookups, pausing between them while the selection is still incomplete.
        repeat(2) { attempt ->
            val next = choices.resolveImage(key, cachePolicy, state)
            ensureActive()
            // A null lookup keeps the last artwork.
            if (next != null) {
                state = next
            }
            if (next?.selectionComplete == true) return@LaunchedEffect
            if (attempt == 0) delay(2_000L)
        }
    }
    return state
}
