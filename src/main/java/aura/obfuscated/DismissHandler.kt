package aura.obfuscated

import androidx.compose.runtime.MutableState

class DismissHandler(
    private val navigation: Game,
    private val targetNavigation: Game,
    private val viewModel: AppViewModel,
    private val selectedIndex: MutableState<LibraryDetailRequest?>,
    private val pendingIndex: MutableState<Int?>
) : () -> Unit {

    fun onDismiss() {
        // targetNavigation goes first and navigation last. Both have the same type, so swapping
        // them would still compile.
        runItemActions(
            targetNavigation,
            viewModel,
            selectedIndex,
            pendingIndex,
            navigation
        )
    }

    override fun invoke() {
        onDismiss()
    }
}

/**
 * The tile's manage action: closes the open panel and asks for the game's details. A game the
 * library no longer lists is asked for as the current game instead.
 */
internal fun runItemActions(
    current: Game,
    viewModel: AppViewModel,
    detailRequest: MutableState<LibraryDetailRequest?>,
    openPanelId: MutableState<Int?>,
    game: Game,
) {
    val target = if (viewModel.libraryGames.value.any { it.id == game.id }) game else current
    openPanelId.value = null
    detailRequest.value = LibraryDetailRequest(target, null) { null }
}
