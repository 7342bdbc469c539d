/*
 * Pointer-input handler that stops other handlers from acting on any touch or pointer change that
 * reaches it.
 */
package aura.obfuscated

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class PointerConsumer {
    // Consumes every pointer change in the initial pass, forever.
    suspend fun AwaitPointerEventScope.runInScope() {
        while (true) {
            // The Initial pass runs from ancestors down to descendants, so consuming here marks
            // changes as consumed before child handlers see them; the loop ends only when the
            // coroutine is cancelled.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            for (change in event.changes) {
                change.consume()
            }
        }
    }
}
