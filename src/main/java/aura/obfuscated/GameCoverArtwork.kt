package aura.obfuscated

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

/** The game's portrait cover over a plain surface; games without a Steam app id show only the surface. */
@Composable
fun GameCoverArtwork(game: Game, modifier: Modifier = Modifier) {
    Box(modifier.background(AuraColors.backgroundColor().copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        AsyncImage(
            model = game.libraryPortraitUrl.ifEmpty { null },
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

// A game without a name is shown by its id, as download records do.
fun Game.displayName(): String = name.ifBlank { "App $id" }
