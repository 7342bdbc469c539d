/*
 * Same delegation as RefreshCoroutine: it calls refreshLocal on the view model.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope

class ReloadCoroutine(private val viewModel: AppViewModel) {

    suspend fun runSuspend(scope: CoroutineScope) {
        this.viewModel.refreshLocal()
    }

}
