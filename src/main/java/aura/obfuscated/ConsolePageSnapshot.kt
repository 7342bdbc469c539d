package aura.obfuscated

/**
 * Immutable page state; change it through copy, since every field is a read-only val.
 */
data class ConsolePageSnapshot(
    val destination: Int,
    val selectedGames: List<Game>,
    val selectedGame: Game?,
    val isSyncing: Boolean,
    val searchError: String?,
    val searchInput: String,
    val isSearchEnabled: Boolean,
    val downloadedOnly: Boolean
) {
    // The library page reads this as "the downloaded tab is chosen".
    val isAllGamesSelected: Boolean get() = downloadedOnly
}
