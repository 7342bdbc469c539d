/*
 * Orders CDN servers by ascending weightedLoad, so a sort puts the least loaded server first.
 */
package dev.aura.console.steam

import `in`.dragonbra.javasteam.steam.cdn.Server
import kotlin.comparisons.compareValues

internal class ServerLoadComparator : Comparator<Server> {
    override fun compare(o1: Server, o2: Server): Int = compareValues(
        o1.weightedLoad,
        o2.weightedLoad,
    )
}
