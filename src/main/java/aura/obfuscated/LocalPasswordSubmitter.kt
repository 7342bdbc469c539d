/*
 * Adapts viewModel.submitLocalArchivePassword to a (Long, String) -> Boolean callback, passing
 * both arguments through and returning its result unchanged.
 */
package aura.obfuscated

class LocalPasswordSubmitter(
    private val viewModel: AppViewModel
) : (Long, String) -> Boolean {

    fun submitPassword(appId: Long, password: String): Boolean {
        return viewModel.submitLocalArchivePassword(appId, password)
    }

    override fun invoke(p1: Long, p2: String): Boolean {
        return submitPassword(p1, p2)
    }
}
