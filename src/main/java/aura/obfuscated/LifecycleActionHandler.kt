package aura.obfuscated

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

/**
 * Captures the screen's state holders so that runDialogActions can later run as a plain
 * no-argument callback.
 */
class LifecycleActionHandler(
    private val navigation: Navigation,
    private val viewModel: AppViewModel,
    private val selectedIndex: MutableState<Int?>,
    private val pendingIndex: MutableState<Int?>,
    private val pressedIndex: MutableIntState,
    private val scrollPosition: MutableIntState,
    private val useIndex: Boolean,
    private val stringResolver: StringResolver,
    private val hapticFeedback: HapticFeedbackHelper,
    private val view: View,
    private val lifecycleState: State<Lifecycle.State>,
    private val messageState: MutableState<String?>,
    private val pendingAction: MutableState<PendingAction?>
) : () -> Unit {

    /**
     * This only forwards every held value to runDialogActions. Navigation goes last there,
     * although it comes first in the constructor.
     */
    fun resetState() {
        runDialogActions(
            viewModel,
            selectedIndex,
            pendingIndex,
            pressedIndex,
            scrollPosition,
            useIndex,
            stringResolver,
            hapticFeedback,
            view,
            lifecycleState,
            messageState,
            pendingAction,
            navigation
        )
    }

    override fun invoke() {
        resetState()
    }
}
