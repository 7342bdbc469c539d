package aura.obfuscated

import androidx.compose.ui.geometry.Rect

/**
 * origin is fixed at creation, while currentOrigin supplies later bounds and may return null.
 */
data class LibraryDetailRequest(
    val game: GameItem,
    val origin: Rect?,
    val currentOrigin: () -> Rect?,
)

// The same request under the names the library tile and page use.
typealias SelectionState = LibraryDetailRequest
typealias SelectedGameDetail = LibraryDetailRequest
