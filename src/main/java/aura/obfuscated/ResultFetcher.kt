/*
 * Fetches SteamStoreDetails for one app id from the view model's install cache.
 */
package aura.obfuscated

class ResultFetcher(
    private val viewModel: AppViewModel,
    private val index: Int,
    private val fetchDetails: Boolean,
) {
    suspend fun invoke(): SteamStoreDetails? {
        return viewModel.installCache.fetchDetails(index, fetchDetails)
    }
}
