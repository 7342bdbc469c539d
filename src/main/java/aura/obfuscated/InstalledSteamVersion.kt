/*
 * Serializable record of an installed Steam app: its app id, branch, build id and a manifest id
 * for each depot.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.data.InstalledSteamVersion")
data class InstalledSteamVersion(
    val appId: Int,
    val branch: String = "public",
    val buildId: String = "",
    val depots: Map<Int, String>,
) {
    /**
     * Accepts only the public branch with 1 to 512 depots. Each depot id must be positive, and
     * each manifest id must parse as a positive unsigned 64-bit number, so "0" and "-5" both fail.
     */
    fun isValid(): Boolean =
        appId > 0 &&
            branch == "public" &&
            depots.isNotEmpty() &&
            depots.size <= 512 &&
            depots.all { (depotId, manifestId) ->
                depotId > 0 && manifestId.toULongOrNull()?.let { it > 0uL } == true
            }

    // Compares everything except buildId.
    fun sameAs(other: InstalledSteamVersion): Boolean =
        appId == other.appId && branch == other.branch && depots == other.depots
}
