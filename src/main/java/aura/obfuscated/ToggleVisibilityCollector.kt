/*
 * Toggles a visibility flag each time a Unit flow emits, but only on stage 5 and while no other
 * dialog, offer, pending launch or import password prompt is active. Stage 5 is the value
 * CrashStageUpdater reports with the Steam library string. An accepted toggle resets countState to
 * zero and increments countState2, so callers can count how many times the flag has flipped.
 */
package aura.obfuscated

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class ToggleVisibilityCollector(
    private val enabled: Boolean,
    private val checkImport: Boolean,
    private val feedback: AuraFeedback?,
    private val view: View,
    private val stageState: MutableState<Int>,
    private val flagState: MutableState<Boolean>,
    private val selection: MutableState<LibraryDetailRequest?>,
    private val pendingDepot: MutableState<Pair<Game, List<String>>?>,
    private val pendingLaunch: MutableState<Pair<PendingGamePreparation, GameLaunchDecisionRequired>?>,
    private val stringState: MutableState<String?>,
    private val offerState: MutableState<DlssInstallOffer?>,
    private val updateOfferState: MutableState<AuraGameUpdateOffer?>,
    private val launchState: MutableState<PendingGamePreparation?>,
    private val flagState2: MutableState<Boolean>,
    private val importState: State<LocalImportState>,
    private val lifecycleState: State<Lifecycle.State>,
    private val visibleState: MutableState<Boolean>,
    private val countState: MutableIntState,
    private val countState2: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Any failing condition drops the emission with no feedback and no state change; the
        // import password check applies only when checkImport is true.
        if (
            enabled &&
            stageState.value == 5 &&
            !flagState.value &&
            selection.value == null &&
            pendingDepot.value == null &&
            pendingLaunch.value == null &&
            stringState.value == null &&
            offerState.value == null &&
            updateOfferState.value == null &&
            launchState.value == null &&
            !flagState2.value &&
            (!checkImport || importState.value.passwordRequest == null) &&
            lifecycleState.value == Lifecycle.State.RESUMED
        ) {
            // Haptic or sound feedback is given before the state changes, and only for accepted
            // emissions.
            feedback?.onMoveForward(view)
            // Example: visibleState false, countState 3 and countState2 7 become true, 0 and 8
            // after one accepted emission.
            visibleState.value = !visibleState.value
            countState.intValue = 0
            // countState2 grows by one on every accepted toggle in either direction and is never
            // reset here.
            countState2.intValue = countState2.intValue + 1
        }
    }
}
