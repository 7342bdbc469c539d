/*
 * When enabled, requests focus after a 360 ms delay and swallows any exception the request throws.
 */
package aura.obfuscated

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.runSuspend(enabled: Boolean, requester: FocusRequester) {
    if (!enabled) return
    delay(360)
    try {
        requester.requestFocus()
    } catch (_: Throwable) {
    }
}
