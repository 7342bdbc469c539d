/*
 * Pairs game and container ids with a baseline list and random token.
 */
package aura.obfuscated

import java.util.UUID

data class LocalInstallationSnapshot(
    val gameId: Int,
    val containerId: Int,
    val baseline: List<String>,
    val token: String = UUID.randomUUID().toString(),
)
