/*
 * Holds a stateless pointer-input handler whose tap callback is empty.
 */
package aura.obfuscated

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without reacting to them.
object TapHandlerOne : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures suspends for the life of the pointer input and passes each tap's
        // offset to onTap.
        detectTapGestures(onTap = { onTap(it) })
    }

    private fun onTap(offset: Offset) = Unit
}
