/*
 * Turns an index-only callback into one that looks up the Game at that index and passes both to
 * transform.
 */
package aura.obfuscated

internal class IndexedItemMapper(
    private val transform: (Int, Game) -> Any?,
    private val items: List<Game>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(index, items[index])
}
