/*
 * Detects taps and routes each tap offset to the companion's onTap. The handler is exposed as a
 * single shared instance in a static field.
 */
package aura.obfuscated

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TapHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onTap(it) })
    }

    companion object {
        /**
         * The class holds no fields, so one instance serves every caller.
         */
        @JvmField
        val instance = TapHandler()

        // Taps are consumed without any further action
        @JvmStatic
        fun onTap(offset: Offset) {
        }
    }
}
