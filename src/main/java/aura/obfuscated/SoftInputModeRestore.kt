/*
 * On dispose, reapplies the saved soft-input mode to the window, and skips a null mode.
 */
package aura.obfuscated

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class SoftInputModeRestore(private val mode: Int?, private val window: Window) : DisposableEffectResult {
    override fun dispose() {
        mode?.let(window::setSoftInputMode)
    }
}
