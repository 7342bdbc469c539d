/*
 * Pointer-input handler that blocks touch input to its descendants whenever it is built with
 * enabled set to false.
 */
package aura.obfuscated

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ConsumePointerHandler(private val enabled: Boolean) : PointerInputEventHandler {
    // While disabled, every pointer change is consumed before children see it.
    override suspend fun PointerInputScope.invoke() {
        // Returning early means no event loop starts, so pointer input passes through unchanged.
        if (enabled) return
        awaitPointerEventScope {
            while (true) {
                // The Initial pass runs from parent to child, which is what lets this consume come
                // first.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }
}
