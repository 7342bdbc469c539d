/*
 * Hands the flag fixed at construction to the callback each time runSuspend is called.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope

class BooleanNotifier(private val callback: (Boolean) -> Unit, private val flag: Boolean) {
    /**
     * 将布尔状态通知回调方。
     */
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        callback(this.flag)
    }
}
