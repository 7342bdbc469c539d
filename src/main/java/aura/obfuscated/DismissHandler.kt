package aura.obfuscated

import androidx.compose.runtime.MutableState

class DismissHandler(
    private val game: Game,
    private val current: Game,
    private val viewModel: AppViewModel,
    private val detailRequest: MutableState<LibraryDetailRequest?>,
    private val openPanelId: MutableState<Int?>
) : () -> Unit {

    fun onDismiss() {
        // current goes first and game last. Both have the same type, so swapping
        // them would still compile.
        runItemActions(
            current,
            viewModel,
            detailRequest,
            openPanelId,
            game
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
