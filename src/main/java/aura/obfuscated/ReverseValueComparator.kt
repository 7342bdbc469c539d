package aura.obfuscated

class ReverseValueComparator<T> : Comparator<LibraryEntry?> {

    override fun compare(k1: LibraryEntry?, k12: LibraryEntry?): Int {
        // The arguments are swapped, so the newest createdAt sorts first. Null entries throw.
        return compareValues(k12!!.createdAt, k1!!.createdAt)
    }

}
