/*
 * Maps arrow-key events to fixed-size scrolls of a ScrollState, launched in the given coroutine
 * scope, while enabled and ready are true. Down scrolls forward by scrollStep, and up scrolls back
 * by the same amount.
 */
package aura.obfuscated

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollKeyHandler(
    private val scrollState: ScrollState,
    private val scrollStep: Float,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val ready: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // An arrow at the scroll edge gives 0, so the event passes on unconsumed.
        val delta = when {
            event.key == Key.DirectionDown && scrollState.canScrollForward -> scrollStep
            event.key == Key.DirectionUp && scrollState.canScrollBackward -> -scrollStep
            else -> 0f
        }
        if (!enabled || !ready.value || delta == 0f) return false
        // Press and release are both consumed, but only the press scrolls.
        if (event.type == KeyEventType.KeyDown) {
            scope.launch { scrollState.scrollBy(delta) }
        }
        return true
    }
}
