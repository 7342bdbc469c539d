package aura.obfuscated

internal class ListItemAccessor(
    private val items: List<Game>,
) : (Int) -> Any? {
    // The item is read, but the result is always null.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items before null is returned.
        items[index]
        return null
    }
}
