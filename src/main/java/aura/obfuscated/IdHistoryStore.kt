/*
 * Keeps a most-recent-first list of positive ints per key as a comma-separated string through the
 * injected loader and saver, and bumps an observable revision after every save.
 */
package aura.obfuscated

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class IdHistoryStore(
    private val loader: (Long) -> String?,
    private val saver: (Long, String) -> Unit
) {
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision.asStateFlow()

    /**
     * Null or malformed data reads as empty; non-numbers, non-positives and duplicates drop,
     * capped at 512, so "3,x,-1,3,7" gives [3, 7].
     */
    fun loadIds(id: Long): List<Int> =
        loader(id).orEmpty()
            .split(',')
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
            .distinct()
            .take(512)

    // Moves the value to the front of the stored list and bumps the revision.
    @Synchronized
    fun addId(id: Long, value: Int) {
        require(id > 0 && value > 0)
        val updated = listOf(value) + loadIds(id).filterNot { it == value }
        saver(id, updated.take(512).joinToString(","))
        mutableRevision.value += 1
    }
}
