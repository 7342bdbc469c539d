/*
 * Serializable catalog of local game records, whose nextId defaults to 1_500_000_000 when absent.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.data.LocalCatalog")
data class LocalCatalog(
    val nextId: Int = 1_500_000_000,
    val games: List<LocalGameRecord> = emptyList(),
)
