/*
 * Maps an index to mapper applied to that element of items, with out-of-range indexes throwing
 * from the list.
 */
package aura.obfuscated

class IndexedItemMapper2(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    fun mapItem(index: Int): Any? {
        return mapper(items[index])
    }

    override fun invoke(p1: Int): Any? {
        return mapItem(p1)
    }
}
