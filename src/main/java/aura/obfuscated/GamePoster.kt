/*
 * Draws a game's wallpaper full-screen and places it under a loading screen. GamePoster finds the
 * game by id in the download catalog, sizes the wallpaper to the available constraints and loads
 * it through the application's wallpaper cache. GameLoadingScreen fills a backdrop color, draws
 * the poster, then its content on top.
 */
package aura.obfuscated

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.aura.console.AuraApplication
import dev.aura.console.runtime.GameLaunchArtwork

@Composable
fun GamePoster(
    id: Int,
    wallpaper: GameWallpaperArtwork? = null,
) {
    val context = LocalContext.current.applicationContext as AuraApplication
    // Falls back to a nameless placeholder game when the id is not in the catalog.
    val game: Game = context.downloadManager.catalog.games
        .collectAsStateWithLifecycle().value.find { game: Game ->
            game.id == id
        } ?: Game(id = id, name = "")
    // Keyed by id so remembered artwork is dropped when the game changes.
    androidx.compose.runtime.key(id) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val size = WallpaperSize.fitWithin(constraints.maxWidth, constraints.maxHeight)
            val artwork = rememberGameWallpaper(
                key = size?.let { DepotMapperKt.toDepotEntry(game, it) },
                choices = context.wallpaperCache,
                current = wallpaper,
                cachePolicy = coil3.request.CachePolicy.READ_ONLY,
            )
            artwork?.let { GameWallpaperImage(it) }
        }
    }
}

@Composable
internal fun GameLoadingScreen(
    id: Int,
    launchArtwork: GameLaunchArtwork?,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // Falls back to a fixed dark color when the launch wallpaper supplies no backdrop.
    Box(
        modifier = Modifier.fillMaxSize().background(
            androidx.compose.ui.graphics.Color(
                launchArtwork?.wallpaper?.backdropColor ?: 0xFF101318.toInt(),
            ),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        GamePoster(id = id, wallpaper = launchArtwork?.wallpaper)
        // Drawn after the poster so the content overlays it.
        content()
    }
}

const val REFERENCE_HEIGHT = 720
