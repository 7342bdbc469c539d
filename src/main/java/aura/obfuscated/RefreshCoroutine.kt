/*
 * Runs the view model's local refresh each time it is invoked.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope

internal class RefreshCoroutine(private val viewModel: AppViewModel) {
    suspend fun runSuspend(scope: CoroutineScope) {
        this.viewModel.refreshLocal()
    }
}
