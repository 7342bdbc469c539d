package aura.obfuscated

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import dev.aura.console.R

/**
 * Captures the screen's state holders so that runDialogActions can later run as a plain
 * no-argument callback.
 */
class LifecycleActionHandler(
    private val game: Game,
    private val viewModel: AppViewModel,
    private val detailRequest: MutableState<LibraryDetailRequest?>,
    private val openPanelId: MutableState<Int?>,
    private val panelIndex: MutableIntState,
    private val panelScroll: MutableIntState,
    private val canNavigate: Boolean,
    private val strings: StringResolver,
    private val feedback: AuraFeedback?,
    private val view: View,
    private val lifecycleState: State<Lifecycle.State>,
    private val messageState: MutableState<String?>,
    private val pendingAction: MutableState<Game?>
) : () -> Unit {

    /**
     * This only forwards every held value to runDialogActions. The game goes last there,
     * although it comes first in the constructor.
     */
    fun resetState() {
        runDialogActions(
            viewModel,
            detailRequest,
            openPanelId,
            panelIndex,
            panelScroll,
            canNavigate,
            strings,
            feedback,
            view,
            lifecycleState,
            messageState,
            pendingAction,
            game
        )
    }

    override fun invoke() {
        resetState()
    }
}

/**
 * The tile's play action: an installed or local game is left in pendingAction for the page to
 * launch (or resume), any other game starts downloading. Ignored unless the page can navigate and
 * the activity is resumed, and while another launch is being prepared.
 */
internal fun runDialogActions(
    viewModel: AppViewModel,
    detailRequest: MutableState<LibraryDetailRequest?>,
    openPanelId: MutableState<Int?>,
    panelIndex: MutableIntState,
    panelScroll: MutableIntState,
    canNavigate: Boolean,
    strings: StringResolver,
    feedback: AuraFeedback?,
    view: View,
    lifecycleState: State<Lifecycle.State>,
    messageState: MutableState<String?>,
    pendingAction: MutableState<Game?>,
    game: Game,
) {
    if (!canNavigate || lifecycleState.value != Lifecycle.State.RESUMED || viewModel.activeGameId.value != null) return
    feedback?.onMoveForward(view)
    detailRequest.value = null
    openPanelId.value = null
    panelIndex.intValue = 0
    panelScroll.intValue = 0
    if (game.isLocal || viewModel.isInstalled(game)) {
        messageState.value = null
        pendingAction.value = game
    } else if (viewModel.isDownloading(game)) {
        messageState.value = strings(R.string.aura_downloading)
    } else {
        viewModel.startDownload(game)
        messageState.value = strings(R.string.aura_downloading)
    }
}
