/*
 * Sends a prepared owned-games request through the Player service and suspends until its response
 * arrives.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPlayerSteamclient
import `in`.dragonbra.javasteam.rpc.service.Player

internal class OwnedGamesFetch(
    private val player: Player,
    private val request: SteammessagesPlayerSteamclient.CPlayer_GetOwnedGames_Request,
) {
    suspend operator fun invoke() = player.getOwnedGames(request).await()
}
