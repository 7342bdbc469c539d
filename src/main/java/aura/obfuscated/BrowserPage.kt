/*
 * Immutable browser state that splits entries into pages of PAGE_SIZE and exposes the slice
 * selected by index.
 */
package aura.obfuscated

data class BrowserPage(
    val key: String = "",
    val roots: List<WinlatorRoot> = emptyList(),
    val file: WinlatorEntry? = null,
    val entries: List<WinlatorEntry> = emptyList(),
    val preview: FilePreview? = null,
    val index: Int = 0,
    val loading: Boolean = true,
    val failed: Boolean = false,
) {
    val isLoading: Boolean get() = loading
    val isFailed: Boolean get() = failed

    /**
     * Ceiling division that never goes below 1: 0 entries give 1 page, and 101 entries give 3.
     */
    val pageCount: Int
        get() = maxOf(1, (entries.size + PAGE_SIZE - 1) / PAGE_SIZE)
    val pageEntries: List<WinlatorEntry>
        get() = entries.drop(index * PAGE_SIZE).take(PAGE_SIZE)

    companion object {
        const val PAGE_SIZE = 50
    }
}
