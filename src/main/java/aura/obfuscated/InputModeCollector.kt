/*
 * Reacts to each Int emitted by a flow by moving a launcher stack selection by that delta, but
 * only when nothing else on screen holds input. The move reads and writes shared Compose state:
 * boolState2 marks that position 6 is selected, and intState holds the last position other than 6.
 * Each accepted move also resets boolState3 and textState.
 */
package aura.obfuscated

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class InputModeCollector(
    private val enabled: Boolean,
    private val feedback: AuraFeedback?,
    private val view: View,
    private val inputModeManager: InputModeManager,
    private val hasNavigation: Boolean,
    private val pendingLaunch: MutableState<PendingGamePreparation?>,
    private val flagState: MutableState<Boolean>,
    private val selection: MutableState<LibraryDetailRequest?>,
    private val pendingDepot: MutableState<Pair<PendingGamePreparation, GameLaunchDecisionRequired>?>,
    private val pendingApp: MutableState<Pair<Game, List<String>>?>,
    private val stringState: MutableState<String?>,
    private val offerState: MutableState<DlssInstallOffer?>,
    private val updateOfferState: MutableState<AuraGameUpdateOffer?>,
    private val gameState: MutableState<Game?>,
    private val lifecycleState: State<Lifecycle.State>,
    private val boolState2: MutableState<Boolean>,
    private val intState: MutableState<Int>,
    private val boolState3: MutableState<Boolean>,
    private val textState: MutableState<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Every pending dialog, offer or request must be null, flagState false and the lifecycle
        // RESUMED; otherwise the emitted delta is dropped without changing any state.
        if (
            enabled &&
            pendingLaunch.value == null &&
            !flagState.value &&
            selection.value == null &&
            pendingDepot.value == null &&
            pendingApp.value == null &&
            stringState.value == null &&
            offerState.value == null &&
            updateOfferState.value == null &&
            gameState.value == null &&
            lifecycleState.value == Lifecycle.State.RESUMED
        ) {
            feedback?.onMoveBackward(view)
            // Switching to keyboard input mode comes before the index changes, so the new
            // selection is shown in keyboard navigation.
            inputModeManager.requestInputMode(InputMode.Keyboard)
            // Position 6 is never stored in intState, so it is rebuilt from boolState2 here;
            // isRegistered is the inverse of hasNavigation.
            val next = nextLauncherStackIndex(
                current = if (boolState2.value) 6 else intState.value,
                delta = value,
                isRegistered = !hasNavigation,
            )
            // If next is 6, only boolState2 turns true and intState keeps its old value, say 2, so
            // a later move away from 6 starts from 6 and not from 2.
            boolState2.value = next == 6
            if (!boolState2.value) intState.value = next
            boolState3.value = false
            textState.value = ""
        }
    }
}
