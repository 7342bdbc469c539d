/*
 * Adapts viewModel.cancelImport to a () -> Unit callback that only forwards the call.
 */
package aura.obfuscated

class LocalImportCanceller(val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        cancelImport()
    }

    fun cancelImport() {
        viewModel.cancelImport()
    }
}
