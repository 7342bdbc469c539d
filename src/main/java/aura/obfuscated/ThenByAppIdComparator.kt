/*
 * Applies the primary comparator and breaks ties by appId, which needs non-null arguments.
 */
package aura.obfuscated

class ThenByAppIdComparator<T>(private val primary: Comparator<DownloadStatus?>) : Comparator<DownloadStatus?> {

    override fun compare(k1: DownloadStatus?, k12: DownloadStatus?): Int {
        val compare: Int = this.primary.compare(k1, k12)
        return if (compare != 0) compare else compareValues(k1!!.appId, k12!!.appId)
    }

}
