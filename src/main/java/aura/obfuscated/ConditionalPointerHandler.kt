/*
 * When enabled, waits inside awaitPointerEventScope and runs PointerConsumer's runInScope there;
 * when disabled, returns at once and handles no pointer events.
 */
package aura.obfuscated

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ConditionalPointerHandler(private val enabled: Boolean) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (enabled) {
            awaitPointerEventScope { PointerConsumer().run { runInScope() } }
        }
    }
}
