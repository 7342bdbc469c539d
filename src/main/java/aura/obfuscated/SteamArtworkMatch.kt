/*
 * Pairs a Steam app id with a name; appId just returns id.
 */
package aura.obfuscated

data class SteamArtworkMatch(val id: Int, val name: String) {
    val appId: Int get() = id
}
