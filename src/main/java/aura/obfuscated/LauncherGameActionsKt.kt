/*
 * Lets a launcher game item open or close its quick-actions panel from D-pad keys, a vertical
 * drag, or a custom accessibility action, and only while the item is active. Callbacks and flags
 * are wrapped in rememberUpdatedState, so the key handler, the toggle, the gesture coroutine and
 * the accessibility action all read the latest values without being rebuilt. The D-pad toggle is
 * remembered per gameId and is reset whenever a key arrives while the item is inactive or when
 * focus leaves the item. Each path opens the panel only when it is closed and closes it only when
 * it is open.
 */
package aura.obfuscated

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.aura.console.R

@Composable
internal fun Modifier.launcherGameActions(
    gameId: Int,
    isEnabled: Boolean,
    usesFullscreenPanel: Boolean,
    useLocalActive: Boolean,
    onExpandQuickActions: () -> Unit,
    onCollapseQuickActions: () -> Unit,
    allowDpadRepeat: Boolean
): Modifier {
    val strings = rememberAppStrings()
    val currentOnExpandQuickActions = rememberUpdatedState(feedbackAction(onExpandQuickActions))
    val currentOnCollapseQuickActions = rememberUpdatedState(feedbackAction(onCollapseQuickActions))
    val currentUsesFullscreenPanel = rememberUpdatedState(usesFullscreenPanel)
    // Only reads the composition-local active flag when both gates are set
    val currentIsActive = rememberUpdatedState(
        if (isEnabled && useLocalActive) LocalActive.current else false
    )
    // A drag must travel 36 dp to count; at density 2.0 that is 72 px.
    val dragThresholdPx = with(LocalDensity.current) { 36.dp.toPx() }
    // Keyed only on gameId, so the toggle keeps its state across recompositions, while its lambda
    // reads the State holders and still sees changed callbacks and activity.
    val dpadToggle = remember(gameId) {
        DpadPanelToggle {
            if (!currentIsActive.value) {
                return@DpadPanelToggle
            }
            if (it == ExpandState.Expand) {
                currentOnExpandQuickActions.value()
            } else {
                currentOnCollapseQuickActions.value()
            }
        }
    }

    return this
        .onPreviewKeyEvent { event ->
            val nativeEvent = event.nativeKeyEvent
            // Returning false leaves the key unconsumed, so other handlers still receive it.
            if (!currentIsActive.value) {
                dpadToggle.reset()
                false
            } else {
                // Java method: the open panel is its hasModifiers flag, allowDpadRepeat its isLongPress.
                dpadToggle.onDpadKey(
                    nativeEvent.keyCode,
                    nativeEvent.action,
                    currentUsesFullscreenPanel.value,
                    nativeEvent.repeatCount,
                    nativeEvent.isCanceled,
                    allowDpadRepeat,
                )
            }
        }
        .onFocusChanged {
            if (!it.hasFocus) {
                dpadToggle.reset()
            }
        }
        .pointerInput(gameId, dragThresholdPx, currentIsActive.value) {
            // Holds the signed vertical movement of one drag; it is cleared on start, end and
            // cancel.
            var dragAmount = 0f
            detectVerticalDragGestures(
                onDragStart = { dragAmount = 0f },
                onDragEnd = {
                    if (currentIsActive.value) {
                        // A negative sum means an upward drag. With a 72 px threshold, a net -80
                        // px opens a closed panel, +80 px closes an open one, and -50 px does
                        // nothing.
                        if (dragAmount <= -dragThresholdPx && !currentUsesFullscreenPanel.value) {
                            currentOnExpandQuickActions.value()
                        } else if (dragAmount >= dragThresholdPx && currentUsesFullscreenPanel.value) {
                            currentOnCollapseQuickActions.value()
                        }
                    }
                    dragAmount = 0f
                },
                onDragCancel = { dragAmount = 0f },
                onVerticalDrag = { change, amount ->
                    change.consume()
                    dragAmount += amount
                }
            )
        }
        .semantics {
            customActions = if (currentIsActive.value) {
                // The label uses the flag from composition time, but the action re-reads the
                // current state, so it still picks the correct direction if the label is stale.
                val label = if (usesFullscreenPanel) {
                    strings.getFormattedString(R.string.aura_hide_game_actions)
                } else {
                    strings.getFormattedString(R.string.aura_open_game_management)
                }
                listOf(
                    CustomAccessibilityAction(label = label) {
                        if (!currentIsActive.value) {
                            // Reports the action as not handled if the item became inactive after
                            // the semantics were built.
                            return@CustomAccessibilityAction false
                        }
                        if (currentUsesFullscreenPanel.value) {
                            currentOnCollapseQuickActions.value()
                        } else {
                            currentOnExpandQuickActions.value()
                        }
                        true
                    }
                )
            } else {
                emptyList()
            }
        }
}
