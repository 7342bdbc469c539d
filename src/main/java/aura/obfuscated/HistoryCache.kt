package aura.obfuscated

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Recently launched games per owner, newest first, stored through [read] and [write] as app ids
 * joined by commas.
 */
class HistoryCache(
    private val read: (Long) -> String?,
    private val write: (Long, String) -> Unit,
) {
    private val version = MutableStateFlow(0L)

    /** Bumped after every change, so collectors can reload. */
    fun changes(): StateFlow<Long> = version.asStateFlow()

    @Synchronized
    fun forOwner(owner: Long): List<Int> =
        read(owner).orEmpty().split(',').mapNotNull { it.toIntOrNull() }

    // Moves the game to the front; an id appears at most once.
    @Synchronized
    fun add(owner: Long, appId: Int) {
        write(owner, (listOf(appId) + forOwner(owner).filter { it != appId }).joinToString(","))
        version.update { it + 1L }
    }
}
