/*
 * Requests the depot decryption key for plan.id under plan.keyAppId, with a 30-second limit, and
 * returns what validateDepotKey makes of the result and key.
 */
package dev.aura.console.steam

import aura.obfuscated.SteamDepotPlan
import aura.obfuscated.validateDepotKey
import kotlinx.coroutines.withTimeout

internal class DepotKeyRequest(private val outer: SteamDepotInstaller, private val plan: SteamDepotPlan) {
    suspend operator fun invoke(): ByteArray {
        val callback = withTimeout(30_000L) { outer.session.steamApps().getDepotDecryptionKey(plan.id, plan.keyAppId).await() }
        return plan.validateDepotKey(
            result = callback.result,
            key = callback.depotKey,
        )
    }
}
