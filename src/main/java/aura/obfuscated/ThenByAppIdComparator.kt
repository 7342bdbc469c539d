package aura.obfuscated

class ThenByAppIdComparator<T>(private val primary: Comparator<LibraryEntry?>) : Comparator<LibraryEntry?> {

    override fun compare(k1: LibraryEntry?, k12: LibraryEntry?): Int {
        val compare: Int = this.primary.compare(k1, k12)
        // Ties on the primary order fall back to ascending appId.
        return if (compare != 0) compare else compareValues(k1!!.appId, k12!!.appId)
    }

}
