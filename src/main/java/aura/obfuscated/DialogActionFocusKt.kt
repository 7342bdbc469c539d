/*
 * Builds keyboard and controller focus handling for a row of dialog actions: one FocusRequester
 * per action, a remembered selected index, and a handler that turns DialogAction values into focus
 * moves, the chosen action or dismissal. Key events reach that handler through a DialogKeyHandler
 * made once per key, which reads the newest handler through updated state. When the window is
 * focused and input is enabled, focus moves to the selected action after one frame. The returned
 * holder carries the requesters and a way to set the selected index.
 */
package aura.obfuscated

import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo

@Composable
fun rememberDialogActionFocus(
    key: Any,
    actions: List<() -> Unit>,
    onDismiss: () -> Unit,
    initialIndex: Int = 0,
    enabled: Boolean = true,
    onKeyEvent: (KeyEvent) -> Boolean = { false },
    onFocusChanged: (Boolean) -> Unit = {},
): FocusRequesterHolder {
    // A new list is made when the key or the action count changes, so requesters stay matched to
    // actions by position.
    val focusRequesters = remember(key, actions.size) {
        List(actions.size) { FocusRequester() }
    }
    // Keyed only on key, so the selection survives recomposition and new action lists until the
    // dialog key changes.
    val selectedIndex = remember(key) { mutableIntStateOf(initialIndex) }
    val inputModeManager = LocalInputModeManager.current
    val windowInfo = LocalWindowInfo.current
    val feedback = LocalFeedbackController.current
    val view = LocalView.current
    // These wrappers let remembered lambdas call the latest actions and onDismiss without being
    // recreated.
    val currentActions = rememberUpdatedState(actions)
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val handleAction = remember(
        enabled,
        feedback,
        view,
        focusRequesters,
        inputModeManager,
        selectedIndex,
        currentActions,
        currentOnDismiss,
    ) {
        { action: DialogAction ->
            if (enabled) {
                when (action) {
                    // The target may fall outside the list; moveDialogFocus clamps it, so Previous
                    // at index 0 stays at 0.
                    DialogAction.Previous -> moveDialogFocus(
                        requesters = focusRequesters,
                        inputModeManager = inputModeManager,
                        selectedIndex = selectedIndex,
                        targetIndex = selectedIndex.intValue - 1
                    )
                    DialogAction.Next -> moveDialogFocus(
                        requesters = focusRequesters,
                        inputModeManager = inputModeManager,
                        selectedIndex = selectedIndex,
                        targetIndex = selectedIndex.intValue + 1
                    )
                    DialogAction.Confirm -> {
                        feedback?.onMoveForward(view)
                        // Runs the entry of the latest action list at the current selection.
                        currentActions.value[selectedIndex.intValue]()
                    }
                    DialogAction.Dismiss -> {
                        feedback?.onMoveForward(view)
                        currentOnDismiss.value()
                    }
                }
            }
        }
    }
    val currentHandleAction = rememberUpdatedState(handleAction)
    // Keyed on key only; currentHandleAction supplies the newest handler, including changes to
    // enabled.
    val keyHandler = remember(key) {
        DialogKeyHandler { action -> currentHandleAction.value(action) }
    }
    val onKeyEventHandler = remember(keyHandler) {
        { event: KeyEvent ->
            keyHandler.onKeyEvent(event.keyCode, event.action, event.repeatCount, event.isCanceled)
        }
    }
    val onFocusChangedHandler = remember(keyHandler, onFocusChanged) {
        { focused: Boolean ->
            if (!focused) keyHandler.clearPending()
            onFocusChanged(focused)
        }
    }
    val onDismissFocus = remember(enabled, currentOnDismiss) {
        {
            if (enabled) {
                currentOnDismiss.value()
            }
        }
    }
    ControllerDialogInputContent(
        onPreviewKeyEvent = onKeyEventHandler,
        onKeyEvent = onKeyEvent,
        onFocusChanged = onFocusChangedHandler,
        onCancel = onDismissFocus,
    )

    // Reruns when window focus, enabled or key changes; clearing first discards pending key state
    // from before the change.
    LaunchedEffect(key, windowInfo.isWindowFocused, enabled) {
        keyHandler.clearPending()
        if (!windowInfo.isWindowFocused || !enabled) return@LaunchedEffect

        // Wait for the next frame before moving focus.
        withFrameNanos { }
        // Requests focus on the stored index, restoring the selection when the window regains
        // focus.
        moveDialogFocus(
            requesters = focusRequesters,
            inputModeManager = inputModeManager,
            selectedIndex = selectedIndex,
            targetIndex = selectedIndex.intValue,
        )
    }

    // The setter writes the index without clamping it or requesting focus.
    return FocusRequesterHolder(focusRequesters) { index ->
        selectedIndex.intValue = index
    }
}

private fun moveDialogFocus(
    requesters: List<FocusRequester>,
    inputModeManager: InputModeManager,
    selectedIndex: MutableIntState,
    targetIndex: Int,
) {
    // Needs at least one requester: for an empty list the range 0..-1 is empty and coerceIn
    // throws. With three requesters, a target of 3 becomes 2.
    val index = targetIndex.coerceIn(requesters.indices)

    inputModeManager.requestInputMode(InputMode.Keyboard)
    val focused = requesters[index].requestFocus()
    // The selection changes only when focus was granted, so a refused request keeps the previous
    // index.
    if (focused) {
        selectedIndex.intValue = index
    }
}
