/*
 * Holds a second stateless pointer-input handler with an empty tap callback.
 */
package aura.obfuscated

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without reacting to them.
object TapHandlerTwo : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each detected tap's offset goes to onTap, and detection runs until the pointer input is
        // cancelled.
        detectTapGestures(onTap = { onTap(it) })
    }

    private fun onTap(offset: Offset) = Unit
}
