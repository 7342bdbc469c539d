package aura.obfuscated

/**
 * Immutable page state; change it through copy, since every field is a read-only val.
 */
data class ConsolePageSnapshot(
    val destination: Int,
    val games: List<Game>,
    val selected: Game?,
    val loading: Boolean,
    val loadError: String?,
    val search: String,
    val showSearch: Boolean,
    val downloadedOnly: Boolean
)
