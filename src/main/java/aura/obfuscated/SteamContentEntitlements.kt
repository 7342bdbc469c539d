/*
 * Records owned app and depot ids; containsId matches either set.
 */
package aura.obfuscated

data class SteamContentEntitlements(
    val appIds: Set<Int>,
    val depotIds: Set<Int>,
) {
    fun containsId(id: Int): Boolean =
        id in depotIds || id in appIds
}
