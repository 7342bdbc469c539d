/*
 * Orders statuses newest createdAt first, and both arguments must be non-null.
 */
package aura.obfuscated

class ReverseValueComparator<T> : Comparator<DownloadStatus?> {

    override fun compare(k1: DownloadStatus?, k12: DownloadStatus?): Int {
        return compareValues(k12!!.createdAt, k1!!.createdAt)
    }

}
